/*
 * Serves a fixed 502 Bad Gateway page when the request may not go to the network and no cached
 * copy exists. The page shows the escaped URL and a form that sends it, with the filter
 * AddReserveList, to the Forwarder CGI on this server's address and port.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public class NoCacheData extends ResponseOut {
	private PPSDProperties prop;
	@SuppressWarnings("hiding")
	private Request request;
	@SuppressWarnings("hiding")
	private ResponseHeader responseHeader;
	private long bodyLength;
	
	public NoCacheData(PPSDProperties prop, Request request) {
		this.prop = prop;
		this.request = request;
		responseHeader = new ResponseHeader(ResponseStatus.BADGATEWAY);
	}
	
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}
	
	/**
	 * Builds the page on each call and records its byte length, so getBodyLength returns 0 until
	 * this has been called at least once.
	 */
	public InputStream getBodyInputStream() {
		StringBuffer body = new StringBuffer("");
		body.append("<HTML><HEAD><TITLE>" + ResponseStatus.BADGATEWAY + "</TITLE></HEAD><BODY><BR>");
		body.append("<H1>" + ResponseStatus.BADGATEWAY +" Gateway Error</H1>");
		body.append("ppsd can't access URL and ppsd don't have cache of URL.<BR>");
		body.append("URL = " + escapeHtml(request.getURLString()));
		body.append("<FORM ACTION=\"http:/");
		body.append("/" + prop.getServerAddress() + ":" );
		body.append(prop.getPortNo() + "/cgi-bin/Forwarder.class\" METHOD=\"get\">\r\n");
		body.append("<INPUT TYPE=\"hidden\" NAME=\"pointer\" VALUE=\"");
		// The URL is escaped so a quote in it cannot end the VALUE attribute early.
		body.append(escapeHtml(request.getURLString()) + "\">\r\n");
		body.append("<INPUT TYPE=\"hidden\" NAME=\"filter\" VALUE=\"AddReserveList\">\r\n");
		body.append("Input reserveListFile if you would like to reserve this html.<BR>\r\n");
		body.append("<INPUT TYPE=\"file\" NAME=\"reserveListFile\" SIZE=80");
		body.append("><BR>\r\n");
		body.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">\r\n");
		
		body.append(bodySignature());
		
		// getBytes uses the platform default charset, and bodyLength counts those bytes rather
		// than characters.
		byte[] byteBody = (new String(body)).getBytes();
		bodyLength = byteBody.length;
		
		return new ByteArrayInputStream(byteBody);
	}
	
	// HTMLに埋め込む文字列をエスケープする。
	private static String escapeHtml(String s) {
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
	 * Always valid, so this page is served as a complete response.
	 */
	public boolean isValid() {
		return true;
	}
	
	public void close() throws IOException {}

	public long getBodyLength() {
		return bodyLength;
	}

	/**
	 * An error page carries no URL list.
	 */
	public URLList getURLList() {
		return null;
	}
}
