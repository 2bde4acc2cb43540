/*
 * Wraps an existing Request and forwards every shown read (header, URL, body bytes, length and
 * stream) to it unchanged. A filter can then stand in for the original request without copying it.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.net.URL;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.RequestHeader;

/**
 * フィルタ用のリクエスト。
 * 元のリクエストへ処理を委譲する。
 */
public class FilterRequest extends Request {
    private Request request;

    public FilterRequest(Request request) {
        this.request = request;
    }

    public RequestHeader getRequestHeader() {
        return request.getRequestHeader();
    }

    public URL getURL() {
        return request.getURL();
    }

    public byte[] getBody() {
        return request.getBody();
    }

    public long getBodyLength() {
        return request.getBodyLength();
    }

    public InputStream getBodyInputStream() {
        return request.getBodyInputStream();
    }
}
