/*
 * An input stream that is always empty; every read returns -1.
 */
package jp.gr.java_conf.kbttshy.io;

import java.io.InputStream;

/**
 * ヌルストリーム(からっぽ)
 */
public class NullInputStream extends InputStream {
	public int read() {
		return -1;
	}
}
