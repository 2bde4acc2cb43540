package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

/**
 * PPSDでのリンク置き換えFilterクラス。
 * targetFrameが指定された場合、HTML中のリンクにtargetを付加する。
 *
 */
public class LinkReplace extends Filter {
    private PPSDProperties prop;
    private PPSDRequest request;
    private ResponseOut responseOut;

    private String targetFrame;
    private ResponseHeader responseHeader;
    private long bodyLength;

    public LinkReplace(PPSDProperties prop, PPSDRequest request, ResponseOut responseOut, Properties parametersProp)
        throws IOException {
        this.prop = prop;
        this.request = request;
        this.responseOut = responseOut;

        targetFrame = parametersProp.getProperty("targetFrame");

        // Sends a copy of the origin's header marked not to be cached; the header kept in the
        // cache stays as it was. The header goes out before the body is rewritten, so a
        // rewritten body is sent without the origin's length.
        try {
            responseHeader = new ResponseHeader(responseOut.getResponseHeader().getInputStream());
        } catch (ResponseErrorException e) {
            throw new PPSDProgramErrorException(e.toString());
        }
        setNoCache();
        if (targetFrame != null) {
            responseHeader.clearField("Content-Length");
        }
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public InputStream getBodyInputStream() throws IOException {
        // Without targetFrame the body passes through unchanged.
        if (targetFrame == null) {
            bodyLength = responseOut.getBodyLength();
            return responseOut.getBodyInputStream();
        } else {
            // The HTML is read with the input encoding and written with the display encoding. The
            // length is the encoded byte count.
            HTML html = responseOut.getHTML(prop.getHtmlInputEncoding(), request.getURLString());
            String s = html.addTarget(targetFrame);
            byte[] byteMessage = s.getBytes(prop.getHtmlDisplayEncoding());
            bodyLength = byteMessage.length;
            return new ByteArrayInputStream(byteMessage);
        }
    }

    public void close() throws IOException {
        responseOut.close();
    }

    /**
     * Set only inside getBodyInputStream(), so this is 0 until that method has been called.
     */
    public long getBodyLength() {
        return bodyLength;
    }

    public URLList getURLList() {
        return null;
    }
}
