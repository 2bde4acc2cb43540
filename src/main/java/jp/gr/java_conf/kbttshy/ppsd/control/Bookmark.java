/*
 * Serves the bookmark HTML held by the shared BookmarkData as a 200 OK page, adding TARGET
 * attributes for the requested frame when a targetFrame parameter is present. The bytes are made
 * in the display encoding on each getBodyInputStream call. getBodyLength reports the count from
 * the latest call, and 0 before any call.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;

/**
 *  bookmark のページを返すクラス
 *  targetFrame の指定があれば、各リンクに TARGET を付けます。
 */

public class Bookmark extends LocalResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;
  private String targetFrame;

  private long bodyLength;


  public Bookmark(PPSDProperties prop, PPSDRequest request) {
    super();
    this.prop = prop;
    this.request = request;
    responseHeader = new ResponseHeader(ResponseStatus.OK);
    setNoCache();

    // With no parameters, targetFrame stays null and the page is sent as stored.
    Properties parametersProp = request.getPPSDParametersProperties();
    if (parametersProp != null) {
      targetFrame = parametersProp.getProperty("targetFrame");
    }
  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  public InputStream getBodyInputStream() throws IOException {
    // BookmarkData.get returns the html from the latest set call, so set must have run before this
    // page is served.
    HTML html = PermanentObject.getBookmarkData().get();
    String page;
    if (targetFrame == null) {
      page = html.toString();
    }
    else {
      // As HTMLimplTest shows, addTarget returns the page text with an existing TARGET replaced
      // and a missing one added on each link.
      page = html.addTarget(targetFrame);
    }

    // An unknown display encoding name throws UnsupportedEncodingException, which is an
    // IOException, so it reaches the caller.
    byte[] byteMessage = page.getBytes(prop.getHtmlDisplayEncoding());
    bodyLength = byteMessage.length;

    return new ByteArrayInputStream(byteMessage);
  }


  public boolean isValid() {
    return true;
  }


  public void close() throws IOException {
  }


  public long getBodyLength() {
    return bodyLength;
  }


  public URLList getURLList() {
    return null;
  }

}
