/*
 * Turns a request that carries an error into an HTML error response whose status comes from the
 * request's error code. The response is valid only when the request reports an error, and its body
 * is rebuilt on each getBodyInputStream call.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.net.RequestMessage;

/**
 * エラーによって、レスポンスが異常になる場合の ResponseOut を取り扱う
 */
public class ErrorResponseOut extends ResponseOut {

  private PPSDProperties prop;
	
	private RequestMessage request;
	
	private ResponseHeader responseHeader;
	
	private boolean validFlg;
	
  private long bodyLength;

	public ErrorResponseOut(PPSDProperties prop, RequestMessage request) {
		this.prop = prop;
		this.request = request;
		// For a request without an error, responseHeader stays null and the response is invalid.
		if ( request.isError() ) {
			validFlg = true;
			responseHeader = new ResponseHeader(request.getErrorCode());
		} else {
			validFlg = false;
		}
	}

	/**
	 * ResponseHeaderを取得する。
	 */
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}


  /**
   * The error message appears in both the heading and the body text, followed by the signature.
   */
  public InputStream getBodyInputStream() {
	  StringBuffer s = new StringBuffer("");
	  
	  s.append("<HTML><HEAD><TITLE>" + request.getErrorCode() + "</TITLE></HEAD><BODY><BR>");
	  s.append("<H1>" + request.getErrorCode().toString() + " " );
	  s.append(request.getErrorMessage());
	  s.append("</H1>");
	  s.append(request.getErrorMessage());
	  s.append(bodySignature());

	  byte[] message = new String(s).getBytes();
	  // getBodyLength returns 0 until this method has run at least once.
	  bodyLength = message.length;
	  return new ByteArrayInputStream(message);
  }

	/**
	 * このエラーレスポンスが有効であるか否か
	 */
	public boolean isValid() {
		return validFlg;
	}
  
  public void close() throws IOException {
    ;    
  }

  public long getBodyLength() {
    return bodyLength;
  }
  
  public URLList getURLList() {
    return null;
  }
	
}
