/*
 * Holds an HTTP request, built either as a GET line from a URL string or by reading a header and a
 * Content-Length body from a stream. Both paths end in analyzeURL, which parses the request URL
 * and rewrites the request line.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.gr.java_conf.kbttshy.io.NullInputStream;

/**
 * リクエスト
 */
public class Request extends RequestMessage {

	private URL url;

	private RequestHeader requestHeader;

	private byte[] requestBodyBuffer;

	protected Request() {
	}

	public Request(String urlString) throws IOException {
		URL url = new URL(urlString);
		if (url.getProtocol().equals("http")) {
			if (url.getFile().equals("")) {
				urlString += "/";
			}
		}
		this.requestHeader = new RequestHeader("GET " + urlString + " HTTP/1.0");
		analyzeURL();
	}

	public Request(InputStream inputStream) throws IOException {
		// The body must be read from this buffered stream, not the raw one, since the header
		// reader may already have buffered some body bytes.
		DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
		this.requestHeader = new RequestHeader(in);
		if (this.requestHeader.getFirstLine().equals("")) {
			throw new IOException("Session stop");
		}

		int len;
		try {
			len = this.getContentLength();
		} catch (NumberFormatException e) {
			throw new IOException("Invalid Content-Length");
		}
		if (len > 0) {
			this.requestBodyBuffer = readBody(in, len);
		}

		analyzeURL();
	}

	private static byte[] readBody(InputStream in, int len) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		// Reads up to 8192 bytes at a time until exactly len bytes arrive, for example 20000 as
		// 8192, 8192 and 3616 on full reads; an early end throws EOFException.
		while (remaining > 0) {
			int readSize = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (readSize < 0) {
				throw new EOFException();
			}
			body.write(chunk, 0, readSize);
			remaining -= readSize;
		}
		return body.toByteArray();
	}

	private void analyzeURL() throws MalformedURLException {
		String urlString = getOriginalURL();

		// new URL rejects a path-only target such as "/index.html" with MalformedURLException, so
		// the request line needs an absolute URL.
		this.url = new URL(urlString);

		getRequestHeader().setFirstLine(getRequestHeader().getMethod() + " " + urlString + " " + getRequestHeader().getVersion());
	}

	public RequestHeader getRequestHeader() {
		return this.requestHeader;
	}

	public URL getURL() {
		return this.url;
	}

	public byte[] getBody() {
		return this.requestBodyBuffer;
	}

	public long getBodyLength() {
		if (this.requestBodyBuffer == null) {
			return 0;
		} else{
			return this.requestBodyBuffer.length;
		}
	}

	public InputStream getBodyInputStream() {
		if (this.requestBodyBuffer == null) {
			return new NullInputStream();
		} else{
			return new ByteArrayInputStream(this.requestBodyBuffer);
		}
	}

	public void setRequestLine(String requestLine) throws MalformedURLException {
		super.setRequestLine(requestLine);
		analyzeURL();
	}

}
