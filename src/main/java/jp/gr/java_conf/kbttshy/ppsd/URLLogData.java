/*
 * Holds one request record: method, URL, HTTP version, body, content type, response status and
 * title, with the update status always NOMODIFIED. The shorter constructors fill in defaults: URL
 * alone means GET, HTTP/1.0, no body, INITIAL status and an empty title. The four-argument form
 * assumes text/html with an empty title.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public class URLLogData implements URLItem {

    private String method = "";
    private String url = "";
    private String version = "";
    private byte[] bodyBuffer;
    private ContentType type;
    private String originalTitle;
    private ResponseStatus statusCode;

    private PageUpdateStatus pageUpdateStatus = PageUpdateStatus.NOMODIFIED;

    public URLLogData(String url) {
        this(url,"");
    }

    public URLLogData(String url, String title) {
        // Content type stays null on this path, so getContentType returns null for records built
        // from a URL and a title.
        this("GET", url, "HTTP/1.0", null, null, ResponseStatus.INITIAL, title);
    }

    public URLLogData(String method, String url, String version, byte[] bodyBuffer) {
        this(method, url, version, bodyBuffer, ContentType.TEXT_HTML, ResponseStatus.INITIAL, "");
    }

    public URLLogData(String method, String url, String version, byte[] bodyBuffer, ContentType type, ResponseStatus statusCode, String title) {
        this.method = method;
        this.url = url;
        this.version = version;
        this.bodyBuffer = bodyBuffer;
        this.type = type;
        this.statusCode = statusCode;
        this.originalTitle = title;
    }

    public String getMethod() {
        return method;
    }

    public String getURLString() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getBody() {
        return bodyBuffer;
    }

    /**
     * No separate original is stored; this returns the same URL as getURLString.
     */
    public String getOriginalURLString() {
        return url;
    }

    public ContentType getContentType() {
        return type;
    }

    public ResponseStatus getResponseStatus() {
        return statusCode;
    }

    public PageUpdateStatus getUpdateState() {
        return pageUpdateStatus;
    }

    /**
     * Always null, while getOriginalTitle returns the title given to the constructor.
     */
    public String getTitle() {
        return null;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String toString() {
        String bodyBufferString;
        if(bodyBuffer == null) {
            bodyBufferString = "";
        } else {
            bodyBufferString = new String(bodyBuffer);
        }
        return new StringBuffer().append(method).append(" ").append(url).append(" ").append(version).append(" ").append(bodyBufferString).toString();
    }

}
