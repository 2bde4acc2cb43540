/*
 * Builds the header for responses the proxy writes itself, or reads one from a server and checks
 * its status line. Built headers start as HTTP/1.0 with a Content-Type, text/html by default.
 * partialModify turns a 206 partial reply into a 200 for the whole resource, and the remaining
 * methods read the status code or set Content-Length.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.util.StringTokenizer;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.Header;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * レスポンスのヘッダ。先頭行はステータス行になる。
 */
public class ResponseHeader extends Header {

    /**
     * ppsd 自身が書くページは HTML なので、Content-Type は text/html になる。
     */
    public ResponseHeader(ResponseStatus responseStatus) {
        this(responseStatus, ContentType.TEXT_HTML);
    }

    public ResponseHeader(ResponseStatus responseStatus, ContentType contentType) {
        super();
        setFirstLine("HTTP/1.0 " + responseStatus + " " + responseStatus.getReasonPhrase());
        setField("Content-Type", contentType.toString());
    }

    /**
     * 先頭行が HTTP のステータス行でなければ ResponseErrorException を投げる。
     */
    public ResponseHeader(InputStream in) throws ResponseErrorException {
        // The superclass reads up to the blank line, leaving the body in the stream.
        super(in);
        if (!getFirstLine().startsWith("HTTP/")) {
            throw new ResponseErrorException("not a status line: " + getFirstLine());
        }
        try {
            // "HTTP/1.0 200 OK" passes; "HTTP/1.0" alone gives "" and is refused.
            Integer.parseInt(getStatusCodeString());
        } catch (NumberFormatException e) {
            throw new ResponseErrorException("not a status code: " + getFirstLine());
        }
    }

    private String getStatusCodeString() {
        StringTokenizer st = new StringTokenizer(getFirstLine(), " ");
        // Skips the version token.
        st.nextToken();
        if (st.hasMoreTokens()) {
            return st.nextToken();
        }
        return "";
    }

    public ResponseStatus getStatusCode() {
        return ResponseStatus.getInstance(getStatusCodeString());
    }

    public void setContentLength(long contentLength) {
        setField("Content-Length", String.valueOf(contentLength));
    }

    /**
     * "Content-Range: bytes a-b/total" の 206 を、全体を表す 200 OK に書き換える。
     * 前の部分はキャッシュから補われる。
     */
    public void partialModify() {
        String contentRange = getField("Content-Range");
        String version = new StringTokenizer(getFirstLine(), " ").nextToken();
        setFirstLine(version + " " + ResponseStatus.OK + " " + ResponseStatus.OK.getReasonPhrase());
        // For example, "bytes 100-199/1000" gives Content-Length 1000; without a Content-Range the
        // value becomes empty.
        setField("Content-Length", contentRange.substring(contentRange.indexOf('/') + 1).trim());
        clearField("Content-Range");
    }
}
