/*
 * Worker thread that takes queued URL downloads and binds itself to one host at a time, so that
 * jobs for the same host land on a single thread and run one after another with a one-second
 * pause. When its private queue is empty, it clears its host and takes a job from the shared
 * queue. It forwards that job to any peer already bound to the same host name or resolved address;
 * otherwise it claims that host for itself.
 */
package jp.gr.java_conf.kbttshy.ppsd.download;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.URLItemWrapper;
import jp.gr.java_conf.kbttshy.util.MessageQueue;

/**
 * URLを自動ダウンロードするスレッド
 *
 */
public class URLDown extends Thread {
	private Vector urlDownVector;
	/** このスレッドに接続されたMessageQueue **/
	private MessageQueue myMessageQueue = new MessageQueue();
	/** このスレッドに接続されたHost **/
	private String hostName = "";
	/** このスレッドに接続されたHostの所在 **/
	private String hostAddress = "";

	/** スレッドの動作フラグ **/
	private volatile boolean actionFlag = true;

	/** スレッドを生成する **/
	public URLDown(Vector urlDownVector){
		this.urlDownVector =
			urlDownVector;
	}

	public void run(){
		setPriority(MIN_PRIORITY + 1);
		while(actionFlag){
			try{
				// キュー内に現在自身のHOST用にまだ受信できない
				// Messageが残っていないかチェックする
				URLItemWrapper autoDownload;
				String tmpHostName;
				String tmpHostAddress;
				if(myMessageQueue.getQueueSize() == 0){
					// これ以上メッセージは無い
					hostName = "";
					hostAddress = "";
					// 新しく自身のMessageQueueの申請
					autoDownload = (URLItemWrapper)PermanentObject.getMessageQueue().recv();
					if(autoDownload == null){
						continue;
					}
					tmpHostName = autoDownload.getHostName();
					try{
						tmpHostAddress =
							InetAddress.getByName(tmpHostName).getHostAddress();
					} catch (UnknownHostException e) {
						// If the name cannot be resolved, the name itself is used as the address,
						// so matching falls back to the host name.
						tmpHostAddress = tmpHostName;
					}
					Enumeration e = urlDownVector.elements();
					while (e.hasMoreElements()) {
						URLDown urlDown = (URLDown)e.nextElement();
						// Skips itself, since its own host was just cleared.
						if(urlDown == this){
							continue;
						}
						if( urlDown.getHostName().equals(tmpHostName)
							|| urlDown.getHostAddress().equals(tmpHostAddress)
						){
							// 該当するスレッドが見つかった
							urlDown.send(autoDownload);
							autoDownload = null;
							break;
						}
					}
					if(autoDownload == null){
						continue;
					}
					// ここまで来ると自身のMessageQueueには
					// Messageが入っていない状態なので自身をこのHOST用に設定する
					hostName = tmpHostName;
					hostAddress = tmpHostAddress;
				} else {
					autoDownload = (URLItemWrapper)myMessageQueue.recv();
				}
				autoDownload.down();
				// 次のダウンロードまで少しの間開ける。
				try{
					// Throttles requests to at most one download per second per thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			} catch(Exception e){
				// Any failure in one job is printed, and the loop continues with the next job.
				e.printStackTrace();
			}
		}
	}

	/** このスレッドのMessageQueueに転送する **/
	public void send(URLItemWrapper autoDownload){
		myMessageQueue.send(autoDownload);
	}
	public String getHostName(){
		return hostName;
	}

	public String getHostAddress(){
		return hostAddress;
	}

	/** スレッドの処理を終わらせる **/
	public void close(){
		actionFlag = false;
	}
}
