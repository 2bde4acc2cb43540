/*
 * Wraps an HTTP request for a proxy. Subclasses supply the parsed RequestHeader and target URL.
 * The methods here derive URL parts (scheme, lowercased host, port, path, query-free path) and
 * read or set header fields through the one header object that getHeader returns.
 * getProxyOffInputStream rebuilds the request for sending straight to the server: it copies the
 * header, replaces its first line with method, path and version, and chains the body after it.
 * Field setters change that shared header, so their edits show in every later stream and in
 * toString.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

public abstract class RequestMessage extends HTTPMessage {
	public abstract RequestHeader getRequestHeader();

	public abstract URL getURL();
	
	public String toString() {
		return getHeader().toString();
	}
	
	public String getURLString() {
		return new StringBuffer().append(getURLHost()).append(getFilePath()).toString();
	}
	
	public String getProtocol() {
		return getURL().getProtocol();
	}
	
	public String getHostName() {
		return getURL().getHost().toLowerCase();
	}
	
	public int getPortNo() {
		// URL.getPort gives -1 when the URL has no explicit port, and getURLHost relies on that to
		// leave out ":port".
		return getURL().getPort();
	}
	
	private String getURLHost() {
		if (getPortNo() == -1) return new StringBuffer().append(getProtocol()).append("://").append(getHostName()).toString();
		else return new StringBuffer().append(getProtocol()).append("://").append(getHostName()).append(":").append(String.valueOf(getPortNo())).toString();
	}
	
	public String getFilePath() {
		// URL.getFile keeps the query, e.g. "/dir/a.html?x=1".
		return getURL().getFile();
	}

	public ContentType getContentType() {
		return ContentType.getInstanceByFile(getPureFilePath());
	}
	
	/**
	 * ファイルパスから?より前の部分を取得する。<br>
	 */
	public String getPureFilePath() {
		// E.g. "/a.cgi?x=1" gives "/a.cgi", so the content type is judged by the extension and not
		// by the query text.
		int i = getFilePath().indexOf('?');
		if (i < 0) return getFilePath();
		return getFilePath().substring(0, i);
	}

	public Properties getPPSDParametersProperties() {
		return ExtendURL.analyze(getFilePath());
	}
	
	public InputStream getProxyOffInputStream() throws IOException {
		// The header is rebuilt as a new Header from the stream, so changing its first line leaves
		// this message's own request line as it was.
		Header modifyHeader = new Header(getHeader().getInputStream());
		// Origin form, e.g. "GET /a.html?x=1 HTTP/1.0" in place of the absolute URL that a proxy
		// receives.
		modifyHeader.setFirstLine(new StringBuffer().append(getMethod()).append(" ").append(getFilePath()).append(" ").append(getVersion()).toString());
		// The header bytes are read first and the body only after they are used up.
		return new SequenceInputStream(modifyHeader.getInputStream(), getBodyInputStream());
	}

	/**
	 * Every field setter below edits this same RequestHeader, which getMethod, getVersion and
	 * getRequestLine also read.
	 */
	public final Header getHeader() {
		return getRequestHeader();
	}
	
	public final void setContentLength(int contentLength) {
		getHeader().setField("Content-Length", Integer.toString(contentLength));
	}

	public final void setIfModifiedSince(String httpDate) {
		getHeader().setField("If-Modified-Since", httpDate);
	}

	public final void setReferer(URL url) {
		setReferer(url.toString());
	}
	
	public final void setReferer(String url) {
		getHeader().setField("Referer", url);
	}

	public final void deleteReferer() {
		getHeader().deleteField("Referer");
	}

	public final void setHost(String host) {
		getHeader().setField("Host", host);
	}

	public final void setUserAgent(String userAgent) {
		getHeader().setField("User-Agent", userAgent);
	}

	public final void setFrom(String from) {
		getHeader().setField("From", from);
	}

	public final void clearIfModifiedSince() {
		getHeader().clearField("If-Modified-Since");
	}
	
	public final void clearProxyConnection() {
		getHeader().clearField("Proxy-Connection");
	}

	final public ResponseStatus getErrorCode() {
		return getRequestHeader().getErrorCode();
	}

	final public String getErrorMessage() {
		return getRequestHeader().getErrorMessage();
	}
	
	final public String getRequestLine() {
		return getRequestHeader().getFirstLine();
	}

	final public String getOriginalURL() {
		return getRequestHeader().getOriginalURL();
	}

	final public String getMethod() {
		return getRequestHeader().getMethod();
	}

	final public String getVersion() {
		return getRequestHeader().getVersion();
	}

	public void setRequestLine(String requestLine) throws MalformedURLException {
		getRequestHeader().setRequestLine(requestLine);
	}

	final public boolean isError() {
		return getRequestHeader().isError();
	}

	public final boolean isNoCache() {
		String noCache = getHeader().getField("Pragma");
		// Only an exact, case-sensitive "no-cache" counts; "No-Cache" or "no-cache, x" return
		// false.
		if (noCache != null && noCache.equals("no-cache")) return true;
		return false;
	}

	public final Date getIfModifiedSinceDate() {
		String s = getHeader().getField("If-Modified-Since");
		if (s == null) return null;
		// Null both when the field is absent and when it is not an HTTP date (RFC 1123).
		try {
			return getHeader().parseHTTPDate(s);
		}
		catch (ParseException e) {
			return null;
		}
	}

	public final void setIfMatch(String eTag) {
		getHeader().setField("If-Match", eTag);
	}
	
	public final void setRange(int startLength) {
		// E.g. 1024 gives "bytes=1024-", which asks for everything from that byte offset to the
		// end.
		getHeader().setField("Range", new StringBuffer().append("bytes=").append(String.valueOf(startLength)).append("-").toString());
	}
}
