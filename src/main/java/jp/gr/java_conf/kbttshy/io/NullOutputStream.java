/*
 * An output stream that silently discards every byte written to it.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.OutputStream;

/**
 * ヌルストリーム(捨てる)
 */
public class NullOutputStream extends OutputStream {
	public void write(int b) {
	}
}
