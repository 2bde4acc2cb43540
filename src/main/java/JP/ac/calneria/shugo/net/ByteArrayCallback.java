/*
 * Receives each block of bytes that a binary transfer reads or writes.
 */
package JP.ac.calneria.shugo.net;

import java.io.IOException;

/**
 * この実装では受信したバイト配列に対して何か処理を行うコールバックを実装する
 */
public interface ByteArrayCallback {

	/**
	 * Full blocks pass the shared buffer that the next read reuses, so copy any bytes you keep.
	 */
	void call(byte[] bytes) throws IOException;
}
