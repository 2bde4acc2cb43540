/*
 * Serves every socket without a security check and answers each request with a NoResponse built
 * lazily on first use.
 */
package jp.gr.java_conf.kbttshy.ppsd.noresponse;

import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.ppsd.HTTPProxyStandardServerService;
import jp.gr.java_conf.kbttshy.ppsd.Response;

/**
 * NoResponseサービス用のサーバーサービス
 *
 */
public class NoResponseServerService extends HTTPProxyStandardServerService {
	private Response response;

	/**
	 * コンストラクタ
	 */
	public NoResponseServerService(Socket socket){
		super(socket);
	}

	public NoResponseServerService(){
		super();
	}

	/**
	 * セキュリティチェックを行わない
	 */
	protected boolean securityCheckOk(Socket socket){
		return true;
	}

	public synchronized Response getResponse(){
		if(response == null){
			Request request = getRequest();
			String requestLine = request.getRequestLine();
			try{
				response = new NoResponse(request);
			} catch (Exception e) {
				// On failure the request line is logged and null is returned; response stays null,
				// so a later call tries again.
				System.err.println("Error:"+requestLine);
				e.printStackTrace();
			}
		}
		return response;
	}

}
