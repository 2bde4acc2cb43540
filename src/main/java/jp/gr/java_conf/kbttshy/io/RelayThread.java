package jp.gr.java_conf.kbttshy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 入力を別の出力に中継するスレッド。
 */
public class RelayThread extends Thread {

	private InputStream is;
	private OutputStream os;

	/**
	 * コンストラクタ
	 * 
	 * @param is
	 *            入力ストリーム
	 * @param os
	 *            出力ストリーム
	 */
	public RelayThread(InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
	}

	/**
	 * 入力→出力に中継を行う。
	 * 
	 * @see jp.gr.java_conf.kbttshy.io.Relay
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// Relays until end of input, then closes the output only; I/O errors are printed, not
		// rethrown.
		try {
			new Relay(this.is, this.os);
			this.os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
