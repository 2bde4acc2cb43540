/*
 * Contract for a list of URL items. Items are added with put and picked by selectURL, with or
 * without three download flags. The list is shown as an input stream for a target frame and body
 * signature, and can then be downloaded or saved.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.net.Request;

/**
 * 表示、ダウンロード、保存ができる URL のリスト
 */
public interface URLList {

    public void put(URLItem urlItem);

    public InputStream getInputStream(String targetFrame, String bodySignature) throws IOException;

    public long getInputLength();

    public void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown);

    public void selectURL();

    public void download();

    public boolean save();

    public String getURLListCode();

    public boolean setDownloadRequest(Request request);
}
