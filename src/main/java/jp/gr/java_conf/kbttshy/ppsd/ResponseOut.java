/*
 * Base for what the proxy sends back to a client. Subclasses supply the ResponseHeader, the body
 * stream, validity, closing and a URLList, and this class answers header queries through
 * getHeader. It also reads a whole HTML body into an HTML object and writes the signature that
 * closes the proxy's own pages.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.HTMLimpl;
import jp.gr.java_conf.kbttshy.net.HTTPMessage;
import jp.gr.java_conf.kbttshy.net.Header;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * クライアントへ返すレスポンス。ヘッダは getResponseHeader() が持つ。
 */
public abstract class ResponseOut extends HTTPMessage {

    public abstract ResponseHeader getResponseHeader();

    public abstract boolean isValid();

    public abstract void close() throws IOException;

    public abstract URLList getURLList();

    /**
     * Every header query below goes through this method, so a subclass can redirect them all by
     * overriding it alone.
     */
    public Header getHeader() {
        return getResponseHeader();
    }

    public ResponseStatus getStatusCode() {
        return getResponseHeader().getStatusCode();
    }

    /**
     * パラメータを除いた Content-Type。無ければ application/octet-stream。
     */
    public ContentType getContentType() {
        // For example, "Text/HTML; charset=UTF-8" gives "text/html"; a missing field reads as ""
        // and falls to the default.
        String type = getHeader().getField("Content-Type");
        int i = type.indexOf(';');
        if (i != -1) {
            type = type.substring(0, i);
        }
        type = type.trim().toLowerCase();
        if (type.equals("")) {
            return ContentType.APPLICATION_OCTETSTREAM;
        }
        return ContentType.getInstance(type);
    }

    public String getLocation() {
        return getHeader().getField("Location");
    }

    public void setLocation(String location) {
        getHeader().setField("Location", location);
    }

    /**
     * ETag が無ければ null。
     */
    public String getETag() {
        String eTag = getHeader().getField("ETag");
        if (eTag.equals("")) {
            return null;
        }
        return eTag;
    }

    public String getLastModified() {
        return getHeader().getField("Last-Modified");
    }

    /**
     * ボディを encoding で読んだ HTML。encoding が "" か未知なら既定の文字コードで読む。
     */
    public HTML getHTML(String encoding, String urlString) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        try {
            // The whole body is held in memory before parsing; a read error yields an empty page
            // that keeps the URL.
            new Relay(getBodyInputStream(), buffer);
        } catch (IOException e) {
            return new HTMLimpl("", urlString);
        }
        String text;
        try {
            // An empty encoding, like an unknown one, uses the platform default charset.
            text = encoding.equals("") ? buffer.toString() : buffer.toString(encoding);
        } catch (UnsupportedEncodingException e) {
            text = buffer.toString();
        }
        return new HTMLimpl(text, urlString);
    }

    /**
     * ppsd が書くページの最後に付ける署名。BODY と HTML もここで閉じる。
     */
    public String bodySignature() {
        StringBuffer s = new StringBuffer();
        s.append("<HR>\r\n");
        // The signature links to the daemon's index page and names the program and its version.
        s.append("<ADDRESS><A HREF=\"" + PersonalProxyServerDaemon.indexPage + "\">");
        s.append(PersonalProxyServerDaemon.progName + " (" + PersonalProxyServerDaemon.longProgName + ") ");
        s.append("version " + PersonalProxyServerDaemon.version + "</A></ADDRESS>\r\n");
        s.append("</BODY></HTML>\r\n");
        return new String(s);
    }
}
