/*
 * Builds the response for one proxied request and streams it to the client. The constructor wraps
 * the request as a PPSDRequest. It then tries an ErrorResponseOut, and only if that is not valid
 * creates a Cache and a NetResponse that uses it. out() records status and content type in the
 * request's Information, logs the access to the shared PermanentObject lists, relays the filtered
 * body, then stores the page title and the user's access length.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

/**
 * ResponseOutから、取り出してフィルタリングして出力するクラス
 */
public class PPSDResponse extends Response {

    private PPSDProperties prop;
    /**
     * ResponseOutに依存するRequest
     */
    private PPSDRequest request;
    /**
     * ResponseOut 可能なら Cacheがラップしている
     */
    private ResponseOut responseOut;
    private HTML html;
    
    private Cache cache;
    
    public PPSDResponse (PPSDProperties prop, Request request, boolean userSessionFlag)
                                                              throws IOException {
        super();
        this.prop = prop;
        if (request instanceof PPSDRequest) {
            this.request = (PPSDRequest)request;
        } else {
            this.request = new PPSDRequest(prop, request, userSessionFlag);
        }
        request.clearProxyConnection();
        if (prop.isRefererDeleteMode()) {
            request.deleteReferer();
        }
        // When the ErrorResponseOut reports itself valid, the constructor returns early, so cache
        // stays null and no network response is created.
        responseOut = new ErrorResponseOut(prop, this.request);
        if (responseOut.isValid()) {
            return;
        }
        // The cache is built first because NetResponse.create takes it; cache is null only on the
        // error path above, which the catch in out() checks.
        cache = new Cache(prop, this.request);
        responseOut = NetResponse.create(prop, this.request, cache);
    }
    
    public void out(OutputStream out) throws IOException {
        // Status and content type are copied into the Information before anything is logged, so
        // the access lists and URL log see them; control requests stay out of the general access
        // list.
        Information information = request.getInformation();
        information.setResponseStatus(responseOut.getStatusCode());
        information.setContentType(responseOut.getContentType());
        if (! request.isPPSDControlRequest()) {
            PermanentObject.getAccessURL().put(information);
        }
        if (request.isUserSession()) {
            // In a user session, control requests are logged only when their path starts with the
            // DirDisplay CGI path; other requests are always logged.
            if (! request.isPPSDControlRequest()
            || request.getFilePath().startsWith("/cgi-bin/DirDisplay.class")) {
                PermanentObject.getURLLog().write(information);
                PermanentObject.getUserAccessURL().put(request.getInformation());
            }
        }
        // The client gets the filter's stream, while the body length checks below still read the
        // unfiltered responseOut.
        ResponseOut filter = Filter.getInstance(prop, request, responseOut);
        BufferedInputStream in = 
                            new BufferedInputStream(filter.getInputStream());
        try {
            new Relay(in, out);
        } catch (IOException e) {
            // A relay failure ends out() early only when the body read so far differs from the
            // declared content length and there is either no cache or a valid one; otherwise the
            // exception is swallowed and title and access bookkeeping still run. The finally block
            // closes both streams either way.
            if ((responseOut.getBodyLength() != responseOut.getContentLength())
             && (cache == null || cache.isValid())) {
                e.printStackTrace();
                return;
            }
        } finally {
            in.close();
            out.close();
        }
        // Only OK responses touch the title; an OK non-HTML response or an HTML page with an empty
        // or null title clears any earlier title.
        if (getStatusCode() == ResponseStatus.OK) {
            String title = null;
            if (getContentType().isTextHtml()) {
                title = getHTML().getTitle();
            }
            if (title != null && ! title.equals("")) {
                information.setTitle(title);
            } else {
                information.clearTitle();
            }
        }
        if (request.isUserSession()) {
            information.userAccess(responseOut.getBodyLength());
        }
        filter.close();
    }
    
    /**
     * Uses the simple class name, so a class named a.b.NetResponse gives "responseOut=
     * NetResponse"; a name with no dot raises PPSDProgramErrorException.
     */
    private String getResponseState() {
        String responseStateName = responseOut.getClass().getName();
        int lastIndexOfDot = responseStateName.lastIndexOf(".");
        if (lastIndexOfDot == -1) {
            throw new PPSDProgramErrorException();
        }
        responseStateName = responseStateName.substring(lastIndexOfDot+1);
        return "url= " + request.getOriginalURL() + ", responseOut= "
                  + responseStateName + ", status= " + getStatusCode();
    }

    public boolean isBodyUpdate() {
        return request.getInformation().isUpdate();
    }

    /**
     * Responseのタイトルを返す
     *
     * @return String タイトル文字列
     */
    public String getTitle() {
        // Falls back to the request URL for a non-OK status, non-HTML content, or an HTML page
        // whose title is empty.
        if (getStatusCode() != ResponseStatus.OK) {
            return request.getURLString();
        } else {
            if (getContentType().isTextHtml()) {
                String title = getHTML().getTitle();
                if (! title.equals("")) {
                    return title;
                } else {
                    return request.getURLString();
                }
            } else {
                return request.getURLString();
            }
        }
    }

    /**
     * Synchronized so concurrent callers parse the HTML once; the cached result serves out() and
     * getTitle().
     */
    public synchronized HTML getHTML() {
        if (html == null) {
            html = responseOut.getHTML(prop.getHtmlInputEncoding(),
                                                     request.getURLString());
        }
        return html;
    }
    
    public ResponseOut getResponseOut() {
        return responseOut;
    }
    
    /**
     * Returns the Location only for temporary or permanent moves, null for every other status.
     */
    public String getMovedURLString() {
        ResponseStatus responseStatus = getStatusCode();
        if (responseStatus == ResponseStatus.MOVEDTMP
         || responseStatus == ResponseStatus.MOVEDPERMANENT) {
            return getLocation();
        }
        return null;
    }

}
