/*
 * Delegates every URLItem call to the wrapped item and adds equality and hashing on its URL
 * string. Two wrappers around different items with the same URL therefore count as equal in hashed
 * or searched collections. getHostName, getHTTPFile and down cast the wrapped item to
 * AutoDownload, so they throw ClassCastException for any other kind of item.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

/**
 * URLItem を包み、URL 文字列をキーとして比較できるようにする。
 * getHostName, getHTTPFile, down は AutoDownload を包んでいる場合に使う。
 */
public class URLItemWrapper implements URLItem {

    private URLItem urlItem;

    public URLItemWrapper(URLItem urlItem) {
        this.urlItem = urlItem;
    }

    /**
     * equals and hashCode both go through this key. It must therefore be non-null, and it must not
     * change while the wrapper sits in a hashed collection, or lookups will miss it.
     */
    public String getKeyString() {
        return urlItem.getURLString();
    }

    /**
     * Only another wrapper can be equal; a bare URLItem with the same URL string is not.
     */
    public boolean equals(Object object) {
        if (object instanceof URLItemWrapper) {
            return getKeyString().equals(((URLItemWrapper) object).getKeyString());
        }
        return false;
    }

    /**
     * Hashes the same key that equals compares, so equal wrappers always share a hash code.
     */
    public int hashCode() {
        return getKeyString().hashCode();
    }

    /**
     * Valid only when the wrapped item is an AutoDownload; any other item throws
     * ClassCastException here, as do the next two methods.
     */
    public String getHostName() {
        return ((AutoDownload) urlItem).getHostName();
    }

    public HTTPFile getHTTPFile() {
        return ((AutoDownload) urlItem).getHTTPFile();
    }

    public void down() {
        ((AutoDownload) urlItem).down();
    }

    public String getMethod() {
        return urlItem.getMethod();
    }

    public String getURLString() {
        return urlItem.getURLString();
    }

    public String getVersion() {
        return urlItem.getVersion();
    }

    public byte[] getBody() {
        return urlItem.getBody();
    }

    public String getOriginalURLString() {
        return urlItem.getOriginalURLString();
    }

    public ContentType getContentType() {
        return urlItem.getContentType();
    }

    public ResponseStatus getResponseStatus() {
        return urlItem.getResponseStatus();
    }

    public PageUpdateStatus getUpdateState() {
        return urlItem.getUpdateState();
    }

    public String getTitle() {
        return urlItem.getTitle();
    }

    public String getOriginalTitle() {
        return urlItem.getOriginalTitle();
    }
}
