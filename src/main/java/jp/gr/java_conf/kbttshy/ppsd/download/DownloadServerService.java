/*
 * Serves connections on the download port through the standard proxy service, but accepts every
 * socket without a security check.
 */
package jp.gr.java_conf.kbttshy.ppsd.download;

import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.ppsd.HTTPProxyStandardServerService;
import jp.gr.java_conf.kbttshy.ppsd.Response;

/**
 * Downloadサービス用のサーバーサービス
 *
 */
public class DownloadServerService extends HTTPProxyStandardServerService {
	private Response response;

	/**
	 * コンストラクタ
	 */
	public DownloadServerService(Socket socket){
		super(socket);
	}

	public DownloadServerService(){
		super();
	}

	/**
	 * セキュリティチェックを行わない
	 */
	protected boolean securityCheckOk(Socket socket){
		// Returning true unconditionally lets any client that reaches this port be served.
		return true;
	}

	public synchronized Response getResponse(){
		if(response == null){
			Request request = getRequest();
			request.getRequestLine();
		}
		return response;
	}

}
