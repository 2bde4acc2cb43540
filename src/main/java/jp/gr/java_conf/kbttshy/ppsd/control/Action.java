/*
 * Builds the PPSD action menu as a 200 OK HTML page of links into the local cgi-bin. Action and
 * filter links go to Forwarder.class with an action= or filter= parameter, and control links go
 * straight to <name>.class. A targetFrame request parameter is carried onto every Forwarder link.
 * The body is only built in getBodyInputStream, so getBodyLength returns 0 until that has run.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;

/**
 *  PPSD の操作メニューを返すクラス
 *  action と filter は Forwarder.class を通し、最後に見たページに対して働きます。
 */

public class Action extends LocalResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;
  private String targetFrame;

  /**
   * Set only by getBodyInputStream, to the byte length of the page last built.
   */
  private long bodyLength;

  /**
   * Each name becomes the action= value of one Forwarder link.
   */
  private final String[] action =
      {"LogHistory", "Bookmark", "ReserveList", "DirDisplay"};
  /**
   * Each name becomes the filter= value of one Forwarder link, placed after the first horizontal
   * rule.
   */
  private final String[] filter =
      {"LinkIndex", "LinkDown", "LinkReplace", "AddReserveList"};
  /**
   * Each name becomes a direct link to <name>.class with no parameters.
   */
  private final String[] control =
      {"Mode", "Expire", "Exit"};


  public Action(PPSDProperties prop, PPSDRequest request) {
    super();
    this.prop = prop;
    this.request = request;
    responseHeader = new ResponseHeader(ResponseStatus.OK);
    setNoCache();

    // The parameters can be null when the request carries none. targetFrame then stays null and no
    // link gets a targetFrame parameter.
    Properties parametersProp = request.getPPSDParametersProperties();
    if (parametersProp != null) {
      targetFrame = parametersProp.getProperty("targetFrame");
    }
  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  public InputStream getBodyInputStream() {
    String cgiBin = "http://" + prop.getServerAddress() + ":"
                    + prop.getPortNo() + "/cgi-bin/";
    String targetFrameString = "";
    if (targetFrame != null) {
      // The one-argument URLEncoder.encode uses the platform default encoding, so a frame named "a
      // b" is appended as "&targetFrame=a+b".
      targetFrameString = "&targetFrame=" + URLEncoder.encode(targetFrame);
    }

    StringBuffer message = new StringBuffer("");

    message.append("<HTML><HEAD>\r\n");
    message.append("<TITLE>PPSD action</TITLE>\r\n");
    message.append("</HEAD><BODY><BR>\r\n");
    message.append("<H1>PPSD action</H1>\r\n");

    for (int i=0; i<action.length; i++) {
      message.append("<A HREF=\"" + cgiBin + "Forwarder.class?action="
                     + action[i] + targetFrameString + "\">"
                     + action[i] + "</A><BR>\r\n");
    }
    message.append("<HR>\r\n");
    for (int i=0; i<filter.length; i++) {
      message.append("<A HREF=\"" + cgiBin + "Forwarder.class?filter="
                     + filter[i] + targetFrameString + "\">"
                     + filter[i] + "</A><BR>\r\n");
    }
    message.append("<HR>\r\n");
    for (int i=0; i<control.length; i++) {
      // Control links carry neither targetFrame nor any other parameter.
      message.append("<A HREF=\"" + cgiBin + control[i] + ".class\">"
                     + control[i] + "</A><BR>\r\n");
    }

    message.append(bodySignature());

    // getBytes without a charset uses the platform default. bodyLength is the byte count, which
    // differs from the character count for non-ASCII text.
    byte[] byteMessage = new String(message).getBytes();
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


  /**
   * The menu has no URL list, so callers receive null.
   */
  public URLList getURLList() {
    return null;
  }

}
