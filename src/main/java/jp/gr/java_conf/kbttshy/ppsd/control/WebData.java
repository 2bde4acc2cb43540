/*
 * Serves static files for control-server paths outside /cgi-bin/. The constructor maps the path to
 * a file under the document root and rejects anything whose canonical path leaves that root. If
 * the file is absent or unreadable, it falls back to a bundled class-path resource; isValid
 * reports whether either source was found. getBodyInputStream then returns the resource bytes, the
 * file, or a short 301 page for a directory.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;
import jp.gr.java_conf.kbttshy.ppsd.URLList;


public class WebData extends ResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private File localFile;

  private byte[] resource;

  private ResponseHeader responseHeader;

  private boolean validFlg;

  private long bodyLength;


  public WebData(PPSDProperties prop, PPSDRequest request) {
    this.prop = prop;
    this.request = request;

    String path = request.getFilePath();

    // A trailing slash asks for the index, e.g. /help/ becomes /help/index.html.
    if (path.endsWith("/")) {
      path += "index.html";
    }

    // A /file/ path is taken as an absolute path, e.g. /file/srv/www/a.html becomes
    // /srv/www/a.html. The root check below still rejects it unless it lies inside the document
    // root.
    if (path.startsWith("/file/")) {
      localFile = new File(path.substring("/file".length()));
    }
    else {
      localFile = new File(prop.getDocumentRoot(), path);
    }
    try {
      // The comparison uses canonical paths, so ".." segments or links that lead outside the root
      // make the request invalid, as does a failure to resolve either path.
      if (!isInside(new File(prop.getDocumentRoot(), ""), localFile)) {
        validFlg = false;
        return;
      }
    } catch (IOException e) {
      validFlg = false;
      return;
    }

    ContentType contentType = ContentType.getInstanceByFile(localFile.getName());

    if (localFile == null || !localFile.exists() || !localFile.canRead()) {
      // fall back to a resource bundled with the classes
      URL resourceURL = getClass().getResource("public_html" + path);

      if (resourceURL == null) {
        validFlg = false;
        return;
      }

      responseHeader = new ResponseHeader(ResponseStatus.OK, contentType);
      validFlg = true;
      // The resource is read fully into memory so that getBodyLength can report its exact size.
      try {
        InputStream in =  resourceURL.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
          new Relay(in, out);
        } finally {
          in.close();
        }
        resource = out.toByteArray();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return;
    }

    validFlg = true;
    // A directory reached without a trailing slash is redirected to the same URL with "/"
    // appended.
    if (localFile.isDirectory()) {
      responseHeader= new ResponseHeader(ResponseStatus.MOVEDPERMANENT);
      setLocation(request.getURLString() + "/");
    }
    else {
      responseHeader =
        new ResponseHeader(ResponseStatus.OK, contentType);
    }

  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  /**
   * An IOException while opening the file yields an empty stream instead of an error.
   */
  public InputStream getBodyInputStream() {

    InputStream returnedInputStream;
    try {
      if (resource == null) {
        if (localFile == null || !localFile.isDirectory()) {
          returnedInputStream = new BufferedInputStream(
                                      new FileInputStream(localFile));
        }
        else {
          StringBuffer message = new StringBuffer("");
          message.append("<HTML><HEAD>\r\n");
          message.append("<TITLE>301 Moved Permanently</TITLE>\r\n");
          message.append("</HEAD><BODY><BR>");
          message.append("<H1>301 Moved Permanently</H1>");
          message.append("</BODY></HTML>\r\n");

          byte[] byteMessage = new String(message).getBytes();
          bodyLength = byteMessage.length;
          returnedInputStream = new ByteArrayInputStream(byteMessage);
        }
      }
      else {
        returnedInputStream = new BufferedInputStream(
                                  new ByteArrayInputStream(resource));
      }
    } catch (IOException e) {
      returnedInputStream = new NullInputStream();
    }

    return returnedInputStream;

  }


  public boolean isValid() {
    return validFlg;
  }


  public void close() throws IOException{
    getInputStream().close();
  }


  public long getBodyLength() {
    if (resource != null) {
      return resource.length;
    }
    if (localFile != null) {
      // a directory answers with the 301 page
      return localFile.isDirectory() ? bodyLength : localFile.length();
    }
    return 0;
  }


  public URLList getURLList() {
    return null;
  }


  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (filePath.equals(basePath)) {
      return true;
    }
    String prefix = basePath.endsWith(File.separator)
        ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

}
