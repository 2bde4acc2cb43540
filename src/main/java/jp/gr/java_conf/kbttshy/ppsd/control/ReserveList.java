/*
 * Serves the page for the shared default URL list from PermanentObject. URLList renders the page
 * with an optional target frame and the page signature.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;


public class ReserveList extends LocalResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;
  private String targetFrame;
  private URLList urlList;


  public ReserveList(PPSDProperties prop, PPSDRequest request) {
    super();
    this.prop = prop;
    this.request = request;

    Properties parametersProp = request.getPPSDParametersProperties();
    if (parametersProp != null) {
      // targetFrame stays null when the request has no parameters, and is passed to URLList
      // unchanged.
      targetFrame = parametersProp.getProperty("targetFrame");
    }

    responseHeader = new ResponseHeader(ResponseStatus.OK);
    setNoCache();

    // The list is fetched once here, so the body and its length describe the same object.
    urlList = PermanentObject.getDefaultURLList();

  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  public InputStream getBodyInputStream() throws IOException{

    if (urlList != null) {
      // The same signature goes into the rendered list page that getInputLength measures.
      return urlList.getInputStream(targetFrame, bodySignature());
    }

    return new NullInputStream();
  }


  public boolean isValid() {
    return true;
  }


  public void close() throws IOException {
  }



  public long getBodyLength() {
    // no list means an empty body, as in getBodyInputStream
    if (urlList == null) {
      return 0;
    }
    return urlList.getInputLength();
  }


  /**
   * Unlike the other handlers here, this one hands back a list rather than null.
   */
  public URLList getURLList() {
    return urlList;
  }

}
