/*
 * Serves the mode-control page of the local server. The page is a GET form with checkboxes for
 * boolean settings in PPSDProperties and two drop-downs that choose the HTTP and FTP alternative
 * proxies. The constructor applies any submitted form parameters first, so the page that
 * getBodyInputStream builds afterward already shows the updated state. The mode table drives both
 * steps: its first column is the form field name and the key for setMode and getMode, and its
 * second column chooses checkbox or select handling.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ProxyState;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;


public class Mode extends LocalResponseOut{

  private PPSDProperties prop;
  private PPSDRequest request;
  private ResponseHeader responseHeader;
  private Properties parametersProp;

  private long bodyLength;

  /**
   * Each row is {field name, input type}. A new checkbox row also needs branches in setMode and
   * getMode; without them its changes are ignored and it always reads false.
   */
  private final String[][] mode = {
      {"offLineMode", "checkbox"},
      {"ignoreCacheControl", "checkbox"},
      {"cacheSaveMode", "checkbox"},
      {"directorySizeComputeMode", "checkbox"},
      {"dirDisplayNoCacheMode", "checkbox"},
      {"backupMode", "checkbox"},
      {"addressCheckMode", "checkbox"},
      {"tmpBufferMemoryMode", "checkbox"},
      {"directorySortMode", "checkbox"},
      {"refererDeleteMode", "checkbox"},
      {"guiMode", "checkbox"},
      {"alternativeProxy", "select"},
      {"ftpAlternativeProxy", "select"}
  };
  public Mode(PPSDProperties prop, PPSDRequest request) {
    super();
    this.prop = prop;
    this.request = request;
    responseHeader = new ResponseHeader(ResponseStatus.OK);
    setNoCache();

    parametersProp = request.getPPSDParametersProperties();
    // Without parameters, no setting is changed and the page omits the "mode changed!" note.
    if (parametersProp == null) {
      return;
    }
    for (int i=0; i<mode.length; i++) {
      if (mode[i][1].equals("checkbox")) {
        // A browser leaves unchecked checkboxes out of a submitted form, so a field that is absent
        // or not exactly "true" turns its setting off. For example, a query carrying only
        // offLineMode=true switches offline mode on and every other checkbox setting off.
        if (parametersProp.getProperty(mode[i][0]) != null
            && parametersProp.getProperty(mode[i][0]).equals("true")) {
          setMode(mode[i][0], true);
        }
        else {
          setMode(mode[i][0], false);
        }
      }
      else if(mode[i][1].equals("select")){

        // The submitted value is the option text written by getBodyInputStream, or an empty string
        // for the blank option.
        if (mode[i][0].equals("alternativeProxy")) {
          ProxyState proxyState = PermanentObject.getHTTPProxyState();
          proxyState.selectAlternativeProxy(
              parametersProp.getProperty(mode[i][0]));
        }
        else if (mode[i][0].equals("ftpAlternativeProxy")) {
          ProxyState proxyState = PermanentObject.getFTPProxyState();
          proxyState.selectAlternativeProxy(
              parametersProp.getProperty(mode[i][0]));
        }
      }
    }

  }


  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  /**
   * Builds the whole page in memory and records its byte count in bodyLength, so getBodyLength
   * reads 0 until this has run.
   */
  public InputStream getBodyInputStream() {
    StringBuffer message = new StringBuffer("");

    message.append("<HTML><HEAD>\r\n");
    message.append("<TITLE>PPSD mode control</TITLE>\r\n");
    message.append("</HEAD><BODY><BR>\r\n");
    message.append("<H1>PPSD mode control</H1>\r\n");

    message.append("<FORM NAME=\"mode\" ACTION=\"/cgi-bin/Mode.class\" METHOD=\"get\">\r\n");

    for (int i=0; i<mode.length; i++) {
      if (mode[i][1].equals("checkbox")) {
        message.append("<INPUT TYPE=\"checkbox\" NAME=\""+mode[i][0]+"\" VALUE=\"true\"");
        if(getMode(mode[i][0]) == true) message.append(" CHECKED");
        message.append("> "+ mode[i][0]+"?<br>\r\n");

      }
      else if (mode[i][1].equals("select")){

        // The HTTP proxy state is the default, and the FTP row swaps in its own state; title is
        // the label printed after the drop-down.
        ProxyState proxyState = PermanentObject.getHTTPProxyState();
        String title = "";
        if (mode[i][0].equals("alternativeProxy")){
          title = "proxyState";
        }
        else if (mode[i][0].equals("ftpAlternativeProxy")){
          proxyState = PermanentObject.getFTPProxyState();
          title = "ftpProxyState";
        }

        message.append("<SELECT NAME=\""+mode[i][0]+"\" SIZE=1>\r\n");
        // The blank option is preselected only when no proxy is set. Otherwise the listed entry
        // equal to the current host:port is marked, e.g. "proxy:8080" for host proxy on port 8080.
        if(proxyState.isProxySet() == true){
          message.append("<OPTION></OPTION>\r\n");
        }
        else{
          message.append("<OPTION SELECTED></OPTION>\r\n");
        }
        for (Enumeration e = proxyState.getAlternativeProxys();
            e.hasMoreElements(); ) {
          String proxy = (String) e.nextElement();
          if(proxyState.isProxySet() == true &&
             proxy.equals(proxyState.getHostName()+":"+Integer.toString(proxyState.getPortNo()))){
            message.append("<OPTION SELECTED>");
          }
          else{
            message.append("<OPTION>");
          }
          message.append(proxy + "</OPTION>\r\n");
        }

        message.append("</SELECT>\r\n");
        message.append(title + "?<br>\r\n");

      }
    }
    message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">\r\n");
    message.append("<INPUT TYPE=\"reset\" VALUE=\"Reset\">\r\n");
    message.append("</form>\r\n");

    if (parametersProp != null) {
      message.append("mode changed!");
    }
    message.append(bodySignature());

    // getBytes uses the platform default charset, so bodyLength counts bytes in that encoding.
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


  public URLList getURLList() {
    return null;
  }

  /**
   * Routes one boolean form field to its PPSDProperties setter; a name that matches no branch is
   * ignored.
   */
  private void setMode(String modeName, boolean mode) {

    if (modeName.equals("offLineMode")) {
      prop.setOffLineMode(mode);
    }
    else if (modeName.equals("ignoreCacheControl")) {
      prop.setIgnoreCacheControl(mode);
    }
    else if (modeName.equals("cacheSaveMode")) {
      prop.setCacheSaveMode(mode);
    }
    else if (modeName.equals("directorySizeComputeMode")) {
      prop.setDirectorySizeComputeMode(mode);
    }
    else if (modeName.equals("dirDisplayNoCacheMode")) {
      prop.setDirDisplayNoCacheMode(mode);
    }
    else if (modeName.equals("backupMode")) {
      prop.setBackupMode(mode);
    }
    else if (modeName.equals("addressCheckMode")) {
      prop.setAddressCheckMode(mode);
    }
    else if (modeName.equals("tmpBufferMemoryMode")) {
      prop.setTmpBufferMemoryMode(mode);
    }
    else if (modeName.equals("directorySortMode")) {
      prop.setDirectorySortMode(mode);
    }
    else if (modeName.equals("refererDeleteMode")) {
      prop.setRefererDeleteMode(mode);
    }
    else if (modeName.equals("guiMode")) {
      // GUI mode acts only when the requested value differs from the current one, so resubmitting
      // the same value calls neither show nor dispose again.
      if (mode == true && prop.isGuiMode() == false) {
        prop.setGuiMode(true);
        prop.show();
      }
      else if(mode == false && prop.isGuiMode() == true){
        prop.setGuiMode(false);
        prop.dispose();
      }
    }

  }

  /**
   * Reads the current value of a checkbox field so the form is drawn checked or unchecked; an
   * unknown name reads false.
   */
  private boolean getMode(String modeName) {

    if (modeName.equals("offLineMode")) {
      return prop.isOffLineMode();
    }
    else if (modeName.equals("ignoreCacheControl")) {
      return prop.isIgnoreCacheControl();
    }
    else if (modeName.equals("cacheSaveMode")) {
      return prop.isCacheSaveMode();
    }
    else if (modeName.equals("directorySizeComputeMode")) {
      return prop.isDirectorySizeComputeMode();
    }
    else if (modeName.equals("dirDisplayNoCacheMode")) {
      return prop.isDirDisplayNoCacheMode();
    }
    else if (modeName.equals("backupMode")) {
      return prop.isBackupMode();
    }
    else if (modeName.equals("addressCheckMode")) {
      return prop.isAddressCheckMode();
    }
    else if (modeName.equals("tmpBufferMemoryMode")) {
      return prop.isTmpBufferMemoryMode();
    }
    else if (modeName.equals("directorySortMode")) {
      return prop.isDirectorySortMode();
    }
    else if (modeName.equals("refererDeleteMode")) {
      return prop.isRefererDeleteMode();
    }
    else if (modeName.equals("guiMode")) {
      return prop.isGuiMode();
    }

    return false;
  }
}
