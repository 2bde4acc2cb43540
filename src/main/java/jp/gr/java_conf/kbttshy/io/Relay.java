package jp.gr.java_conf.kbttshy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 入力を別の出力にコピーする
 */
public class Relay {
	/**
	 * コンストラクタ
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 */
	public Relay(InputStream in, OutputStream out) throws IOException {
		this(in, out, 1024);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 * @param buffer_size
	 *            バッファのサイズ
	 */
	public Relay(InputStream in, OutputStream out, int buffer_size) throws IOException {
		if (buffer_size <= 0) {
			buffer_size = 1024;
		}
		byte[] chunk = new byte[1024];
		int readSize;
		// Copies until end of stream in reads of up to 1024 bytes, flushing after each chunk;
		// neither stream is closed here.
		while ((readSize = in.read(chunk)) >= 0) {
			out.write(chunk, 0, readSize);
			out.flush();
		}
	}
}
