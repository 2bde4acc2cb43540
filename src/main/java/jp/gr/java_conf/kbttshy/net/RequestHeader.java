/*
 * Parses the first line of an HTTP request header into method, URL and version through the inner
 * RequestLine class.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.InputStream;
import java.util.StringTokenizer;

public class RequestHeader extends Header {

	private RequestLine requestLine;
	private ResponseStatus clientErrorCode = ResponseStatus.OK;
	private String clientErrorMessage;

	public RequestHeader(InputStream inputStream) {
		super(inputStream);
		if (getFirstLine().equals("")) {
			// This leaves requestLine null, so the accessors below would throw; Request checks for
			// the empty line and stops first.
			return;
		}

		setRequestLine(getFirstLine());
	}

	public RequestHeader(String requestLine) {
		setRequestLine(requestLine);
	}

	public void setRequestLine(String requestLine)  {
		// Only the parsed fields change here; Request.analyzeURL rewrites the header's first line
		// itself.
		this.requestLine = new RequestLine(requestLine);
	}

	public boolean isError() {
		if (this.clientErrorCode == ResponseStatus.OK) {
			return false;
		} else{
			return true;
		}
	}

	public ResponseStatus getErrorCode() {
		return this.clientErrorCode;
	}

	public String getErrorMessage() {
		return this.clientErrorMessage;
	}

	public String getOriginalURL() {
		return this.requestLine.originalURL;
	}

	public String getMethod() {
		return this.requestLine.method;
	}

	public String getVersion() {
		return this.requestLine.version;
	}

	private class RequestLine {
		String method = "";
		String originalURL = "";
		String version = "";

		RequestLine(String requestLine) {
			// Space-separated tokens fill method, URL and version in order, and missing ones stay
			// "". So "GET /x" has an empty version, and extra tokens are ignored.
			StringTokenizer st = new StringTokenizer(requestLine, " ");
			if (st.hasMoreTokens()) {
				method = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				this.originalURL = st.nextToken();
			} else{
				this.originalURL = "";
			}
			if (st.hasMoreTokens()) {
				version = st.nextToken();
			}
		}
		public String toString() {
			return method + " " + originalURL + " " + version;
		}
	}

}
