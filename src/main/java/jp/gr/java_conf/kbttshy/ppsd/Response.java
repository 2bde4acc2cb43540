/*
 * Base type for proxy responses: subclasses supply the ResponseOut and the parsed HTML. The final
 * methods forward status, content type and location to the ResponseOut, and images and frames to
 * the HTML, so those calls may trigger the subclass's HTML creation.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public abstract class Response {
    
    public abstract ResponseOut getResponseOut();
    public abstract void out(OutputStream out)  throws IOException;
    public abstract String getTitle();
    public abstract HTML getHTML();

    public final ResponseStatus getStatusCode() {
        return getResponseOut().getStatusCode();
    }
    public final ContentType getContentType() {
        return getResponseOut().getContentType();
    }
    public final String getLocation() {
        return getResponseOut().getLocation();
    }
    
    public final Enumeration getImages() {
        return getHTML().getImages();
    }
    public final Enumeration getFrames() {
        return getHTML().getFrames();
    }
    public final boolean isFrameSet() {
        return getHTML().isFrameSet();
    }
}
