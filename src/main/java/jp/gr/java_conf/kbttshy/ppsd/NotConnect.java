/*
 * Serves a fixed 500 Internal Server Error page when a network connection was allowed but failed
 * and no valid cache was available. The page shows only the escaped URL and the signature.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public class NotConnect extends ResponseOut {
	private PPSDProperties prop;
	@SuppressWarnings("hiding")
	private Request request;
	@SuppressWarnings("hiding")
	private ResponseHeader responseHeader;
	private long bodyLength;
	
	public NotConnect(PPSDProperties prop, Request request) {
		this.prop = prop;
		this.request = request;
		responseHeader = new ResponseHeader(ResponseStatus.INTERNALSERVERERROR);
	}
	
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}
	
	/**
	 * Rebuilds the page on every call and stores its byte length for getBodyLength, which returns
	 * 0 before the first call.
	 */
	public InputStream getBodyInputStream() {
		StringBuffer body = new StringBuffer("");
		body.append("<HTML><HEAD><TITLE>" + ResponseStatus.INTERNALSERVERERROR + "</TITLE></HEAD><BODY><BR>");
		body.append("<H1>" + ResponseStatus.INTERNALSERVERERROR +" Interanal Server Error</H1>");
		body.append("ppsd don't know the host or ppsd don't connect the host.<BR>");
		body.append("URL = " + escapeHtml(request.getURLString()));
		body.append(bodySignature());
		
		byte[] byteBody = (new String(body)).getBytes();
		bodyLength = byteBody.length;
		
		return new ByteArrayInputStream(byteBody);
	}
	
	// HTMLに埋め込む文字列をエスケープする。
	public static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Always valid, so create's result is always servable.
	 */
	public boolean isValid() {
		return true;
	}
	
	public void close() throws IOException {}

	public long getBodyLength() {
		return bodyLength;
	}

	public URLList getURLList() {
		return null;
	}
}
