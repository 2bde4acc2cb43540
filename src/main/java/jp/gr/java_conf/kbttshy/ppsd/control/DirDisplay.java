/*
 * Renders one cache directory as an HTML page: a table of its entries inside a form that sends
 * Delete or Fix choices to Maintenance.class. The constructor settles which directory is shown.
 * getBodyInputStream collects the entries, sorts them when sort mode is on, builds the page and
 * stores its byte length for getBodyLength.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.NotConnect;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;
import jp.gr.java_conf.kbttshy.util.Compare;
import jp.gr.java_conf.kbttshy.util.Sort;

/**
 *  キャッシュのディレクトリを表示するクラス
 *  pointer が URL またはファイルを指す時は、その親ディレクトリを表示します。
 *  削除・固定の指定は Maintenance.class に送ります。
 */

public class DirDisplay extends LocalResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;
  private HTTPFile directory;

  private long bodyLength;


  public DirDisplay(PPSDProperties prop, PPSDRequest request) {
    super();
    this.prop = prop;
    this.request = request;
    responseHeader = new ResponseHeader(ResponseStatus.OK);
    // Unlike the other control pages, setNoCache is applied here only when isDirDisplayNoCacheMode
    // is true.
    if (prop.isDirDisplayNoCacheMode()) {
      setNoCache();
    }

    String pointer = null;
    Properties parametersProp = request.getPPSDParametersProperties();
    if (parametersProp != null) {
      pointer = parametersProp.getProperty("pointer");
    }
    // The request's pointer parameter wins. Without one, the last URL recorded for DirDisplay in
    // PermanentObject is used.
    if (pointer == null) {
      pointer = PermanentObject.getUserAccessURL().getLastURLForDirDisplay();
    }

    // When the pointer cannot be resolved, getHTTPFile returns null, and the HTTPFile for the
    // empty string is used instead.
    directory = HTTPFile.getHTTPFile(pointer);
    if (directory == null) {
      directory = HTTPFile.getHTTPFile("");
    }
    // A pointer to a file is replaced by its parent, so the page shows the directory that contains
    // it.
    if (!directory.isDirectory()) {
      directory = directory.getParent();
    }
  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  public InputStream getBodyInputStream() throws IOException {
    String cgiBin = "http://" + prop.getServerAddress() + ":"
                    + prop.getPortNo() + "/cgi-bin/";
    String path = directory.getCanonicalPath();

    Vector files = new Vector();
    // Null entries are dropped here, so the row index i used below counts only real entries.
    for (Enumeration e = directory.elements(); e.hasMoreElements(); ) {
      HTTPFile f = (HTTPFile) e.nextElement();
      if (f != null) {
        files.addElement(f);
      }
    }
    // Names are compared with String.compareTo, which is case-sensitive: "B.html" sorts before
    // "a.html". Without sort mode the enumeration order is kept.
    if (prop.isDirectorySortMode()) {
      files = new Sort(files, new Compare() {
        public int compare(Object o1, Object o2) {
          return ((HTTPFile) o1).getName().compareTo(((HTTPFile) o2).getName());
        }
      }).getVector();
    }

    StringBuffer message = new StringBuffer("");

    message.append("<HTML><HEAD>\r\n");
    message.append("<TITLE>DirDisplay " + NotConnect.escapeHtml(path) + "</TITLE>\r\n");
    message.append("</HEAD><BODY><BR>\r\n");
    message.append("<H1>DirDisplay " + NotConnect.escapeHtml(path) + "</H1>\r\n");
    // The parent path goes through the one-argument URLEncoder.encode, which uses the platform
    // default encoding.
    message.append("<A HREF=\"" + cgiBin + "DirDisplay.class?pointer="
                   + URLEncoder.encode(directory.getParent().getCanonicalPath())
                   + "\">Parent Directory</A>\r\n");

    message.append("<FORM NAME=\"DirDisplay\" ACTION=\"" + cgiBin
                   + "Maintenance.class\" METHOD=\"get\">\r\n");
    // The checkbox values below carry only entry names, so the directory path is sent with them as
    // base.
    message.append("<INPUT TYPE=\"hidden\" NAME=\"base\" VALUE=\""
                   + NotConnect.escapeHtml(path) + "\">\r\n");
    message.append("<TABLE>\r\n");
    message.append("<TR><TH>Delete</TH><TH>Fix</TH><TH>Name</TH>"
                   + "<TH>Size</TH><TH>Title</TH></TR>\r\n");

    for (int i=0; i<files.size(); i++) {
      HTTPFile f = (HTTPFile) files.elementAt(i);
      String name = NotConnect.escapeHtml(f.getName());
      boolean fixed = f.isFixed();

      // Field names carry the row index, so each row's fields are distinct. Row 2, for example,
      // gives D2 and F2, plus H2 when the entry is already fixed.
      message.append("<TR><TD><INPUT TYPE=\"checkbox\" NAME=\"D" + i
                     + "\" VALUE=\"" + name + "\"></TD>");
      message.append("<TD><INPUT TYPE=\"checkbox\" NAME=\"F" + i
                     + "\" VALUE=\"" + name + "\"");
      // An unchecked checkbox is not submitted. The hidden H field therefore reports the earlier
      // fixed state even after the Fix box is cleared.
      if (fixed) {
        message.append(" CHECKED><INPUT TYPE=\"hidden\" NAME=\"H" + i
                       + "\" VALUE=\"" + name + "\"");
      }
      // This closes whichever INPUT tag is open: the F checkbox, or the hidden H field that
      // follows it.
      message.append("></TD>");

      message.append("<TD><A HREF=\"");
      // A directory links back to DirDisplay with its own path as pointer and gets a trailing
      // slash. A file links directly to its escaped canonical path.
      if (f.isDirectory()) {
        message.append(cgiBin + "DirDisplay.class?pointer="
                       + URLEncoder.encode(f.getCanonicalPath()) + "\">"
                       + name + "/</A></TD><TD ALIGN=\"right\">");
        // When size compute mode is off, a directory's size cell is left empty.
        if (prop.isDirectorySizeComputeMode()) {
          message.append(f.getDirectorySize());
        }
      }
      else {
        message.append(NotConnect.escapeHtml(f.getCanonicalPath()) + "\">"
                       + name + "</A></TD><TD ALIGN=\"right\">"
                       + f.length());
      }
      message.append("</TD><TD>");
      if (fixed) {
        message.append("[fixed] ");
      }
      // Titles are escaped like names, and fixed entries get a "[fixed] " prefix.
      message.append(NotConnect.escapeHtml(f.getTitle()) + "</TD></TR>\r\n");
    }

    message.append("</TABLE>\r\n");
    message.append("<INPUT TYPE=\"submit\" NAME=\"perform\" VALUE=\"Delete\">\r\n");
    message.append("<INPUT TYPE=\"submit\" NAME=\"perform\" VALUE=\"Fix\">\r\n");
    message.append("</FORM>\r\n");

    message.append(bodySignature());

    // Encoded in the display encoding; bodyLength is the byte count that getBodyLength later
    // reports.
    byte[] byteMessage =
      new String(message).getBytes(prop.getHtmlDisplayEncoding());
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
