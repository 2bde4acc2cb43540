package jp.gr.java_conf.kbttshy.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 入力をバッファにコピーしつつ、別の出力ストリームにコピーする。
 */
public class BufferRelay {
	private ByteArrayOutputStream buffer;

	/**
	 * コンストラクタ
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 * @exception java.io.IOException
	 *                入出力例外
	 */
	public BufferRelay(InputStream in, OutputStream out) throws IOException {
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
	 * @exception java.io.IOException
	 *                入出力例外
	 */
	public BufferRelay(InputStream in, OutputStream out, int buffer_size) throws IOException {
		// A non-positive size falls back to 1024. It only sets the buffer's starting capacity,
		// which grows as needed.
		if (buffer_size <= 0) {
			buffer_size = 1024;
		}
		buffer = new ByteArrayOutputStream(buffer_size);

		byte[] chunk = new byte[1024];
		int readSize;
		// Copies until end of stream in reads of up to 1024 bytes, keeping every relayed byte in
		// memory, so length() equals the bytes copied.
		while ((readSize = in.read(chunk)) >= 0) {
			out.write(chunk, 0, readSize);
			buffer.write(chunk, 0, readSize);
		}
	}

	/**
	 * バッファに記録されている内容を出力する
	 * 
	 * @param out
	 *            出力ストリーム
	 */
	public void writeTo(OutputStream out) throws IOException {
		buffer.writeTo(out);
	}

	/**
	 * バッファに記録されている内容の長さ
	 * 
	 * @return 長さ
	 */
	public long length() {
		return buffer.size();
	}
}
