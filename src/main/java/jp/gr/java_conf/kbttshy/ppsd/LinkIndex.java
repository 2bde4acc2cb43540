/*
 * A filter that replaces the page with an index of its links. The constructor builds a fresh
 * header marked no-cache and prepares the URL list, taken from the upstream response or built from
 * its HTML. The body is then generated from that list using the targetFrame parameter and the body
 * signature.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * PPSDでのリンク一覧取得Filterクラス。
 * URLListInHTMLから、目次情報を作成する。
 *
 */
public class LinkIndex extends Filter {
    private PPSDProperties prop;
    private PPSDRequest request;
    private ResponseOut responseOut;
    private Properties parametersProp;

    private URLList urlList;
    private String targetFrameString;

    private ResponseHeader responseHeader;
    private long bodyLength;

    public LinkIndex(PPSDProperties prop, PPSDRequest request, ResponseOut responseOut, Properties parametersProp)
        throws IOException {
        this.prop = prop;
        this.request = request;
        this.responseOut = responseOut;
        this.parametersProp = parametersProp;
        // The origin's header is not copied; every index goes out as 200 OK.
        responseHeader = new ResponseHeader(ResponseStatus.OK);
        setNoCache();

        urlList = responseOut.getURLList();

        if (urlList != null) {
            //ContentTypeによる処理。なったらこっち
        } else {
            // The list is built here, before any body is requested, using the title parameter as
            // the list code.
            HTML html = responseOut.getHTML(prop.getHtmlInputEncoding(), request.getURLString());
            String urlListCode = parametersProp.getProperty("title");
            urlList = new URLListInHTML(prop, urlListCode, request, html);
        }
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public InputStream getBodyInputStream() throws IOException {
        // targetFrame is passed as given and is null when the parameter is absent.
        return urlList.getInputStream(parametersProp.getProperty("targetFrame"), bodySignature());
    }

    public void close() throws IOException {
        responseOut.close();
    }

    /**
     * The length is taken from the URL list, not from the upstream response.
     */
    public long getBodyLength() {
        return urlList.getInputLength();
    }

    public URLList getURLList() {
        return null;
    }
}
