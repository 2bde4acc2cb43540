/*
 * URL list made from the anchors of an HTML page fetched for a request. init resolves the anchors
 * against the page's base element, or against the request URL when there is none. selectURL
 * narrows the loaded list in place, dropping links to other hosts, links whose file is already
 * downloaded, and links already present in the saved earlier copy of the page, then replaces
 * pureURLList with what is left. The last flags are kept so selectURL() repeats the same filter,
 * and save never writes anything.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.HTMLimpl;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

public class URLListInHTML extends URLListImpl {

    private HTML html;
    private String urlListCode;

    private PPSDRequest originalRequest;

    /**
     * These defaults apply when selectURL() is called before the three-argument form: only
     * same-host links with no readable local file that are new since the saved copy.
     */
    private boolean existFileDown = false;
    private boolean outsideLinkDown = false;
    private boolean addLinkDown = true;

    public URLListInHTML(PPSDProperties prop, String urlListCode, PPSDRequest request, HTML html) {
        super(prop);
        this.urlListCode = editURLListCode(urlListCode, request);
        this.html = html;
        originalRequest = request;
    }

    private String editURLListCode(String urlListCode, PPSDRequest request) {
        // With no code given, the key is the last path segment in upper case: "/docs/news/" loses
        // its trailing slash, gives "news", and the code becomes "#NEWS". A given code "abc"
        // becomes "#abc" without changing case.
        if (urlListCode == null || urlListCode.equals("")) {
            String path = request.getFilePath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String key;
            int i;
            if ((i = path.lastIndexOf("/")) != -1) {
                key = path.substring(i+1);
            } else {
                key = path;
            }
            return new StringBuffer("#").append(key.toUpperCase()).toString();
        }
        return new StringBuffer("#").append(urlListCode).toString();
    }
    
    public void init() {
        String base = html.getBase();
        String urlString;
        // An empty base means the page declared no base, so the request URL is used to resolve
        // relative links.
        if (base.equals("")) {
            urlString = originalRequest.getURLString();
        } else {
            urlString = base;
        }

        setup(urlString, html.getAnchorsDesc());
    }

    /**
     * 再選択を行う
     */
    public void selectURL() {
        selectURL(existFileDown, outsideLinkDown, addLinkDown);
    }

    /**
     * 修正リンクの対象を決定し、表示するURLを決定する。
     *
     * @param existFileDown 存在するファイルの再ダウンロードを行う
     * @param outsideLinkDown 外部サーバのダウンロードを行う
     * @param addLinkDown 元ページから新たにリンクが貼られているURLの
     *                             ダウンロードを行う
     */
     public void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown) {

        this.existFileDown = existFileDown;
        this.outsideLinkDown = outsideLinkDown;
        this.addLinkDown = addLinkDown;

        /*
         *  元ページのリンク
         */
        URLItemCollection oldURLList = new PureURLList();
        // The old list is another URLListInHTML over the saved copy of the page; its anchors are
        // only loaded when exist() is first called on it. Without a saved copy, or after an
        // IOException, it stays empty and removes nothing.
        if (addLinkDown) {
            try {
                InputStream backupBodyInputStream = originalRequest.getHTTPFile().getBackupBodyInputStream();
                if (originalRequest != null && backupBodyInputStream != null) {

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                    new Relay(new BufferedInputStream(backupBodyInputStream), buffer);
                    String htmlEncoding = prop.getHtmlInputEncoding();
                    HTML oldHtml = new HTMLimpl(buffer.toString(htmlEncoding), originalRequest.getURLString());

                    oldURLList =  new URLListInHTML(prop, null, originalRequest, oldHtml);
                }
            } catch (IOException e) {
            }
        }

        URLItemCollection selectedURLList = new PureURLList();

        // elements() returns the current pureURLList, so after one selection a later call filters
        // that subset rather than the full page; reset() reloads every anchor first.
        for (Enumeration e=elements(); e.hasMoreElements(); ) {
            URLItemWrapper autoDownload = (URLItemWrapper) e.nextElement();

            // Unless outside links are wanted, only links whose host name matches the request's
            // host are kept.
            if(!outsideLinkDown
            && !originalRequest.getHostName().equals(autoDownload.getHostName())) {
                continue;
            }
            
            if(!existFileDown) {
                HTTPFile httpFile = autoDownload.getHTTPFile();
                // The link counts as already downloaded only if its HTTPFile exists and can be
                // read.
                if (httpFile != null && httpFile.exists() && httpFile.canRead()) {
                    continue;
                }
            }

            if (addLinkDown) {
                if (oldURLList.exist(autoDownload)) {
                    continue;
                }
            }

            selectedURLList.put(autoDownload);
        }

        // The filtered list replaces the loaded one, so elements() and lastElement() from now on
        // see only the selected links.
        pureURLList = selectedURLList;
    }

    public boolean save() {
        return false;
    }

    public String getURLListCode() {
        return urlListCode;
    }

    public PPSDRequest getOriginalRequest() {
        return originalRequest;
    }

}
