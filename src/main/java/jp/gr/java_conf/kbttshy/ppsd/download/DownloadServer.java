/*
 * Runs a socket server that hands each accepted connection to its own DownloadServerService
 * thread. It also keeps a pool of URLDown threads that all share one vector, so they can see each
 * other while pulling download jobs.
 */
package jp.gr.java_conf.kbttshy.ppsd.download;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.net.Server;

/**
 * Downloadサービス用のサーバ
 *
 */
public class DownloadServer extends Server {
	private Vector urlDownVector = new Vector();

	/**
	 * コンストラクタ
	 * @param portNo ポート番号
	 * @param threadQueueNumber ダウンロードスレッドのキュー数
	 */
	public DownloadServer(int portNo,int threadQueueNumber) {
		super(portNo);

		// スレッドを用意する
		for(int i = 0; i < threadQueueNumber; i++){
			// Every thread gets the same vector, which it scans to find a peer already serving a
			// given host.
			urlDownVector.addElement(new URLDown(urlDownVector));
		}

		// 用意したスレッドを起動する
		Enumeration e = urlDownVector.elements();
		while(e.hasMoreElements()){
			((URLDown)e.nextElement()).start();
		}
	}

	protected void service(Socket socket){
		// ダウンロード専用サーバ
		new DownloadServerService(socket).start();
	}

	/** Downloadサーバのクロースを行う **/
	public void close(){
		super.close();
		Enumeration e = urlDownVector.elements();
		while(e.hasMoreElements()){
			((URLDown)e.nextElement()).close();
		}
	}

}
