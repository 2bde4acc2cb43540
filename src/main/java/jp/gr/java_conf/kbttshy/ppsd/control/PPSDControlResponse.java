/*
 * Answers one request to the local control server. The constructor picks a ResponseOut by request
 * path, and out copies that handler's stream to the client. Paths under /cgi-bin/ select a
 * built-in page class, an unmatched one gets NotFound, and every other path is served as a file by
 * WebData; a handler that reports itself invalid is replaced by NotFound. getTitle and getHTML
 * both read the chosen handler.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.Response;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;


public class PPSDControlResponse extends Response{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseOut responseOut;
  private HTML html;


  public PPSDControlResponse(PPSDProperties prop, Request request,
                             boolean userSessionFlag) throws IOException{

    this.prop = prop;
    // A plain Request is wrapped so the handlers can read the PPSD path, module name and
    // parameters.
    if (request instanceof PPSDRequest) {
      this.request = (PPSDRequest) request;
    }
    else {
      this.request = new PPSDRequest(prop, request, userSessionFlag);
    }

    String path = this.request.getFilePath();

    // Matching is by prefix, so extra text after a class name such as /cgi-bin/Mode.class still
    // reaches that handler.
    if (path.startsWith("/cgi-bin/")) {
      if (path.startsWith("/cgi-bin/Mode.class")) {
        responseOut = new Mode(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Action.class")) {
        responseOut = new Action(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Forwarder.class")) {
        responseOut = new Forwarder(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Bookmark.class")) {
        responseOut = new Bookmark(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/ReserveList.class")) {
        responseOut = new ReserveList(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Maintenance.class")) {
        responseOut = new Maintenance(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/LogHistory.class")) {
        responseOut = new LogHistory(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Exit.class")) {
        responseOut = new Exit(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/DirDisplay.class")) {
        responseOut = new DirDisplay(prop, this.request);
      }
      else if (path.startsWith("/cgi-bin/Expire.class")) {
        responseOut = new Expire(prop, this.request);
      }
      else {
        responseOut = new NotFound(prop, this.request);
      }
    }
    else{
      responseOut = new WebData(prop, this.request);
    }

    // Catches WebData when no file or resource exists or the path leaves the document root.
    if (!responseOut.isValid()) {
      responseOut = new NotFound(prop, this.request);
    }

  }


  /**
   * Relays the whole body into out. Both streams are closed whatever happens, and an IOException
   * from the relay is printed, not rethrown.
   */
  public void out(final OutputStream out) throws IOException {

    final BufferedInputStream in =
      new BufferedInputStream(responseOut.getInputStream());

    try {
      new Relay(in, out);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    } finally {
      in.close();
      out.close();
    }

  }


  public boolean isBodyUpdate() {
    return false;
  }


  /**
   * Falls back to the request URL for a non-OK status, a non-HTML body, or an HTML page with an
   * empty title.
   */
  public String getTitle() {
    if (getStatusCode() != ResponseStatus.OK) {
      return request.getURLString();
    }

    if (getContentType().isTextHtml()) {
      String title = getHTML().getTitle();
      if (!title.equals("")) return title;
    }

    return request.getURLString();
  }


  /**
   * Parsed once and cached; synchronized so concurrent callers share that single result.
   */
  public synchronized HTML getHTML() {
    if (html == null) {
      html = responseOut.getHTML(prop.getHtmlInputEncoding(),
                                 request.getURLString());
    }
    return html;
  }

  public ResponseOut getResponseOut(){
    return responseOut;
  }

}
