/*
 * Base for HTTP messages: subclasses supply the header and the body stream, and the final methods
 * here read and set header fields through getHeader() and join header and body into one stream.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;

public abstract class HTTPMessage {

	abstract public Header getHeader();

	public abstract InputStream getBodyInputStream() throws IOException;

	public abstract long getBodyLength();

	/**
	 * ContentLength を取得する。
	 */
	public final int getContentLength() {
		String contentLength = getHeader().getField("Content-Length");
		// An empty field gives 0, and a non-numeric value throws NumberFormatException, which
		// Request's stream constructor turns into an IOException.
		if (contentLength.equals("")) {
			return 0;
		} else{
			return Integer.parseInt(contentLength);
		}
	}

	/**
	 * ContentLength をセットする。
	 * 
	 * @param contentLength
	 */
	public final void setContentLength(long contentLength) {
		// Only the header field changes here; getBodyLength still reports the real body size.
		getHeader().setField("Content-Length", String.valueOf(contentLength));
	}

	public final int getHeaderLength() {
		return getHeader().getHeaderLength();
	}

	public final InputStream getHeaderInputStream() {
		return getHeader().getInputStream();
	}

	public final InputStream getInputStream() throws IOException {
		return new SequenceInputStream(getHeaderInputStream(), getBodyInputStream());
	}

	public final void setNoCache() {
		getHeader().setField("Cache-Control", "proxy-revalidate");
		getHeader().setField("Pragma", "no-cache");
	}

	public final String formatHTTPDate(Date date) {
		return getHeader().formatHTTPDate(date);
	}

}
