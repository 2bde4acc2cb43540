package jp.gr.java_conf.kbttshy.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 読込済のストリームを再リードできる入力ストリーム。<br>
 * メモリ上にバッファリングする
 */
public class WithBufferInputStream extends FilterInputStream {
	private OutputStream bufferOutputStream;
	private InputStream bufferInputStream;
	private File bufferFile;
	/**
	 * -1 until reset() records the file length.
	 */
	private long bufferFileSize = -1;

	/**
	 * コンストラクタ
	 * 
	 * @param in
	 *            入力ストリーム
	 */
	public WithBufferInputStream(InputStream in) throws IOException {
		super(in);
		this.bufferOutputStream = new ByteArrayOutputStream(1024);
	}

	/**
	 * コンストラクタ<br>
	 * バッファファイルに読み込んだデータを一時的に書き込む。<br>このファイルはこのストリームで制御しているわけではないので<br>完了後削除したければ削除しなければならない。
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param bufferFile
	 *            読み込んだデータを書き込むバッファファイル
	 */
	public WithBufferInputStream(InputStream in, File bufferFile) throws IOException {
		super(in);
		this.bufferFile = bufferFile;
		this.bufferOutputStream = new FileOutputStream(bufferFile);
	}

	/**
	 * 1バイトのデータを読み込み、バッファに書き込む
	 * 
	 * @return 取り出したデータ
	 */
	public int read() throws IOException {
		int c;
		// Before reset() bytes come from the wrapped stream and are recorded; after it they are
		// replayed from the buffer.
		if (this.bufferInputStream == null) {
			c = in.read();
			if (c != -1) {
				bufferOutputStream.write(c);
			}
		} else {
			c = bufferInputStream.read();
		}
		return c;
	}

	/**
	 * 複数のバイトのデータを読み込み、バッファに書き込む
	 * 
	 * @param b
	 *            データを格納する配列
	 * @param off
	 *            bの格納位置
	 * @param len
	 *            読み込む長さ
	 * @return 実際に読み込んだ長さ
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int c;
		if (this.bufferInputStream == null) {
			c = in.read(b, off, len);
			// On end of stream (-1) nothing is recorded; only the bytes actually read are.
			if (c != -1) {
				bufferOutputStream.write(b, off, c);
			}
		} else {
			c = bufferInputStream.read(b, off, len);
		}
		return c;
	}

	/**
	 * バッファのストリームにあるポインタを先頭に戻す。
	 */
	public void reset() throws IOException {
		// Each call starts a new replay from the first recorded byte, covering only bytes read
		// before this call. The replay stream of an earlier call is closed.
		if (this.bufferInputStream != null) {
			this.bufferInputStream.close();
		}
		if (this.bufferOutputStream instanceof ByteArrayOutputStream) {
			this.bufferInputStream = new ByteArrayInputStream(((ByteArrayOutputStream) this.bufferOutputStream).toByteArray());
		} else {
			this.bufferInputStream = new FileInputStream(this.bufferFile);
			// File length snapshot; size() returns this from now on.
			this.bufferFileSize = this.bufferFile.length();
		}
	}

	/**
	 * バッファのサイズ
	 */
	public long size() {
		if (this.bufferOutputStream instanceof ByteArrayOutputStream) {
			return ((ByteArrayOutputStream) this.bufferOutputStream).size();
		} else{
			if (this.bufferFileSize == -1) {
				return this.bufferFile.length();
			} else{
				return this.bufferFileSize;
			}
		}
	}

	/**
	 * 入力ストリームを閉じる。 バッファの入力ストリームを閉じることができる。
	 */
	public void close() throws IOException {
		// Closes the source and the recording stream, and after reset() the replay stream too.
		super.close();
		bufferOutputStream.flush();
		bufferOutputStream.close();
		if (this.bufferInputStream != null) {
			bufferInputStream.close();
		}
	}

	/**
	 * どのくらい読み込めるかを返す
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		if (this.bufferInputStream == null) {
			return in.available();
		} else{
			return this.bufferInputStream.available();
		}
	}

}
