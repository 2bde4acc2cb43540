/*
 * A filter that hands the upstream response on unchanged and, once closed, gathers and downloads
 * the page's links in the background. close first closes the upstream response, then starts a
 * thread that builds a URL list and picks links using three request parameters. The thread then
 * downloads them and records the list in the shared AllURLList under its code. close returns
 * without waiting for that thread.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

/**
 * PPSDでのリンク一括取得Filterクラス。
 * URLListInHTMLなどから、ダウンロードを行う。
 *
 */
public class LinkDown extends Filter {
    PPSDProperties prop;
    PPSDRequest request;
    ResponseOut responseOut;
    Properties parametersProp;
    URLList urlList;

    public LinkDown(PPSDProperties prop, PPSDRequest request, ResponseOut responseOut, Properties parametersProp)
        throws IOException {
        this.prop = prop;
        this.request = request;
        this.responseOut = responseOut;
        this.parametersProp = parametersProp;
    }

    public ResponseHeader getResponseHeader() {
        return responseOut.getResponseHeader();
    }

    public InputStream getBodyInputStream() throws IOException {
        return responseOut.getBodyInputStream();
    }

    public void close() throws IOException {
        responseOut.close();

        // リンク先の取得はバックグラウンドで行う
        Thread linkDown = new Thread() {
            public void run() {

                urlList = responseOut.getURLList();

                if (urlList != null) {
                    //ContentTypeによる処理。なったらこっち
                } else {
                    // With no ready list, one is built from the page HTML read in the configured
                    // input encoding, using the title parameter as the list code.
                    HTML html = responseOut.getHTML(prop.getHtmlInputEncoding(), request.getURLString());
                    String urlListCode = parametersProp.getProperty("title");
                    urlList = new URLListInHTML(prop, urlListCode, request, html);
                }

                // existFileDown and outsideLinkDown default to true, and only the exact value
                // false turns them off. addLinkDown defaults to false, and only the exact value
                // true turns it on. So, for example, False or yes leave each flag at its default.
                boolean existFileDown;
                if (parametersProp.getProperty("existFileDown") != null
                    && parametersProp.getProperty("existFileDown").equals("false")) {
                            existFileDown=false;
                } else {
                    existFileDown=true;
                }

                boolean outsideLinkDown;
                if (parametersProp.getProperty("outsideLinkDown") != null
                    && parametersProp.getProperty("outsideLinkDown").equals("false")) {
                            outsideLinkDown=false;
                } else {
                    outsideLinkDown=true;
                }

                boolean addLinkDown;
                if (parametersProp.getProperty("addLinkDown") != null && parametersProp.getProperty("addLinkDown").equals("true")) {
                    addLinkDown = true;
                } else {
                    addLinkDown = false;
                }

                // The selection is made before download(), and the list is registered only after
                // download() returns.
                urlList.selectURL(existFileDown,outsideLinkDown,addLinkDown);

                urlList.download();

                AllURLList allURLList = PermanentObject.getAllURLList();

                String key = urlList.getURLListCode();
                allURLList.put(key, urlList);
            }
        };
        linkDown.start();
    }

    public long getBodyLength() {
        return responseOut.getBodyLength();
    }

    public URLList getURLList() {
        return null;
    }
}
