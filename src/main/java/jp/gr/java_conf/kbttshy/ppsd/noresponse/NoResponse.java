/*
 * Answers a request without fetching anything: the reply has an empty body and status 204 No
 * Content, or 304 Not Modified when the request carries an If-Modified-Since date. NoResponseOut
 * supplies that header, a zero-length body and no URL list. The out method relays the stream it
 * produces to the client.
 */
package jp.gr.java_conf.kbttshy.ppsd.noresponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.Response;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;
import jp.gr.java_conf.kbttshy.ppsd.URLList;

/**
 * NoResponseクラス
 *
 */
public class NoResponse extends Response {
	private Request request;
	private ResponseOut responseOut;
	private HTML html;

	/**
	 * コンストラクタ
	 *
	 */
	public NoResponse(Request request) throws IOException {
		this.request = request;

		// 前処理
		responseOut = new NoResponseOut(request);
	}

	// Response
	/** out **/
	public void out(OutputStream out) throws IOException {
		// Both streams are closed in the finally block even when the relay fails, and relay
		// IOExceptions are swallowed.
		BufferedInputStream in = new BufferedInputStream(responseOut.getInputStream());
		try{
			new Relay(in , out);
		} catch (IOException e) {
		} finally {
			in.close();
			out.close();
		}
		responseOut.close();
	}

	/** isBodyUpdate **/
	public boolean isBodyUpdate(){
		// Returns false because no body is ever stored.
		return false;
	}

	/** getTitle **/
	public String getTitle(){
		return request.getURLString();
	}

	/** getHTML **/
	public synchronized HTML getHTML(){
		if(html == null){
			// Built once on the first call and cached; synchronized so concurrent callers share
			// one instance.
			html = responseOut.getHTML("", request.getURLString());
		}
		return html;
	}

	public ResponseOut getResponseOut() {
		return responseOut;
	}

	// ======================== Inner Class ========================
		private class NoResponseOut extends ResponseOut {
			private ResponseHeader responseHeader;

			public NoResponseOut(Request request){
				// A conditional request gets 304, so the client keeps its cached copy.
				if(request.getIfModifiedSinceDate() == null){
					responseHeader = new ResponseHeader(ResponseStatus.NOCONTENT);
				} else {
					responseHeader = new ResponseHeader(ResponseStatus.NOTMODIFIED);
				}
			}

			public ResponseHeader getResponseHeader(){
				return responseHeader;
			}

			public InputStream getBodyInputStream() throws IOException {
				return new NullInputStream();
			}

			public boolean isValid(){
				return true;
			}

			public void close() throws IOException {
			}

			public long getBodyLength(){
				return 0;
			}

			public URLList getURLList(){
				return null;
			}
		}
}
