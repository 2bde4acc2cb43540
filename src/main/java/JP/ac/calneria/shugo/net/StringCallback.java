/*
 * Receives each line of a text transfer, with its line ending removed.
 */
package JP.ac.calneria.shugo.net;

import java.io.IOException;

/**
 * この実装では受信した文字列に対して処理を行うコールバックを実装する
 */
public interface StringCallback {

	/**
	 * If this throws, the caller still closes the data socket and reads the reply.
	 */
	void call(String line) throws IOException;
}
