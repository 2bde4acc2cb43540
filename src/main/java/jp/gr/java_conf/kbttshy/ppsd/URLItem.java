/*
 * Read-only view of one URL entry. It exposes the request line parts and body, the response
 * content type and status, the update state, and titles, with a separate original form of both the
 * URL and the title.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * URL リストやログに入る 1 件の URL の情報
 */
public interface URLItem {

    public String getMethod();

    public String getURLString();

    public String getVersion();

    public byte[] getBody();

    public String getOriginalURLString();

    public ContentType getContentType();

    public ResponseStatus getResponseStatus();

    public PageUpdateStatus getUpdateState();

    public String getTitle();

    public String getOriginalTitle();
}
