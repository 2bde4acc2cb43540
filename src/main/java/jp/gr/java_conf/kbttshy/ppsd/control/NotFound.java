/*
 * Builds the 404 response of the local server. getBodyInputStream prints a console message naming
 * the missing file or module, then returns a small HTML page that repeats that message and the
 * request URL, both passed through NotConnect.escapeHtml.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.NotConnect;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;
import jp.gr.java_conf.kbttshy.ppsd.URLList;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;


public class NotFound extends ResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;

  private long bodyLength;


  public NotFound(PPSDProperties prop, PPSDRequest request) {
    this.prop = prop;
    this.request = request;
    responseHeader = new ResponseHeader(ResponseStatus.NOTFOUND);
  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  /**
   * bodyLength is set only here, so getBodyLength reads 0 before this call.
   */
  public InputStream getBodyInputStream() {

    String consoleErrorMessage = "";

    String moduleName = request.getPPSDModuleName();

    if (moduleName.equals(""))  {
      String urlString = "file://localhost" + request.getLocalFilePath();
      HTTPFile httpFile = HTTPFile.getHTTPFile(urlString);

      consoleErrorMessage = "ppsd not found file = " + httpFile.getPath()
          + " in localServer.";
    }
    else {
      consoleErrorMessage = "ppsd not found "+moduleName+
          ".class in loaclServer.";
    }
    System.err.println(consoleErrorMessage);

    StringBuffer message = new StringBuffer();

    message.append("<HTML><HEAD><TITLE>404</TITLE></HEAD><BODY><BR>");
    message.append("<H1>"+ResponseStatus.NOTFOUND+
                   " Not Found</H1>");
    message.append(NotConnect.escapeHtml(consoleErrorMessage)+"<BR>");
    message.append("URL = " + NotConnect.escapeHtml(request.getURLString()));
    message.append(bodySignature());

    // Encoded with the platform default charset, and the length is taken from these same bytes.
    byte[] byteMessage = new String(message).getBytes();

    bodyLength = byteMessage.length;

    return new ByteArrayInputStream(byteMessage);
  }


  public boolean isValid() {
    return true;
  }


  public void close() throws IOException{
  }


  public long getBodyLength() {
    return bodyLength;
  }


  public URLList getURLList() {
    return null;
  }
}
