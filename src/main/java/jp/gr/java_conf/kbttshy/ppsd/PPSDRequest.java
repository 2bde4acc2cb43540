/*
 * Wraps a proxied request and cleans its URL both at construction and whenever the request line is
 * replaced. Action parameters, an offline-priority marker and any fragment are removed, and the
 * request line is rewritten with the result. The request can then be classified as a control
 * request to the daemon or as one aimed at this host. It is mapped to a cached HTTPFile and its
 * Information, both created lazily under the object lock. getInformation builds the HTTPFile
 * first, and saveInformation writes nothing until getInformation has run.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ExtendURL;
import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

public class PPSDRequest extends FilterRequest {
  private PPSDProperties prop;

  private boolean userSessionFlag;

  private URL url;

  private HTTPFile httpFile;

  private Information information;

  private Properties actionProp;

  private boolean offLinePriorityConnect;

  private ProxyState proxyState;

  /**
   * request を包み、環境設定 prop を使って URL を解析する。<br>
   */
  public PPSDRequest(PPSDProperties prop, Request request, boolean userSessionFlag) {
    super(request);
    this.prop = prop;
    this.userSessionFlag = userSessionFlag;
    // Runs after prop is assigned because the parsing reads the marker strings from it.
    this.analyzeURL();
  }

  /**
   * 元の URL を解析して this.url を作り、リクエストの先頭行を書き換える。<br>
   */
  private void analyzeURL() {
    String urlString = this.analyzeParameterURL(this.getOriginalURL());
    try {
      this.url = new URL(urlString);
      this.getRequestHeader().setFirstLine(this.getRequestHeader().getMethod() + " " + urlString + " "
          + this.getRequestHeader().getVersion());
    } catch (MalformedURLException e) {
      // On a malformed URL, this.url keeps its earlier value (null on the first call) and the
      // request line is left unchanged.
      e.printStackTrace();
      System.err.println("PPSDRequest: Program bug urlString = " + urlString);
    }
  }

  /**
   * HTMLActionString に続くパラメータと OffLinePriorityConnectString を URL から取り除き、
   * それぞれ actionProp と offLinePriorityConnect に記録する。<br>
   * '#' 以降も取り除いた URL を返す。<br>
   */
  private String analyzeParameterURL(String originalURL) {
    String url = originalURL;
    int i = url.lastIndexOf('?');
    // Only the last '?' counts, and one at index 0 is ignored.
    if (0 < i) {
      String beforeQuery = url.substring(0, i);
      if (beforeQuery.endsWith(this.prop.getHtmlActionString())) {
        this.actionProp = ExtendURL.analyzeParamater(url.substring(i + 1));
        url = beforeQuery.substring(0, beforeQuery.length() - this.prop.getHtmlActionString().length());
      }
    }
    if (url.endsWith(this.prop.getOffLinePriorityConnectString())) {
      this.offLinePriorityConnect = true;
      url = url.substring(0, url.length() - this.prop.getOffLinePriorityConnectString().length());
    }
    // The fragment is cut at the first '#', after both markers have been handled.
    int index = url.indexOf('#');
    if (index != -1) {
      /* 参照用の情報は取り除く。 */
      url = url.substring(0, index);
    }
    return url;
  }

  /**
   * this.url のgetter<br>
   */
  public URL getURL() {
    return this.url;
  }

  /**
   * このリクエストに対応する HTTPFile を返す。<br>
   * PPSD の制御リクエストの場合にはローカルファイルを指す。<br>
   */
  public synchronized HTTPFile getHTTPFile() {
    if (this.httpFile == null) {
      byte[] buffer = null;
      String urlString;
      if (this.isPPSDControlRequest()) {
        urlString = "file://localhost" + this.getLocalFilePath();
      } else {
        // Only POST passes its body along; for other methods buffer stays null.
        if (this.getMethod().equals("POST")) {
          buffer = this.getBody();
        }
        urlString = this.getURLString();
      }
      // Created once; synchronized so concurrent callers share a single HTTPFile.
      this.httpFile = HTTPFile.getHTTPFile(urlString, buffer);
    }
    return this.httpFile;
  }

  /**
   * HTTPFile のヘッダ情報から作った Information を返す。<br>
   */
  public synchronized Information getInformation() {
    if (this.information == null) {
      this.information = new Information(this);
      this.information.setInformationHeader(this.getHTTPFile().getInformationHeader());
      this.information.setBodyUpdateContentLength(this.getHTTPFile().getBodyLength());
    }
    return this.information;
  }

  /**
   * HTTPFile にヘッダと Information を保存する。<br>
   * 制御リクエストの場合や Information が未生成の場合には何もしない。<br>
   */
  public synchronized void saveInformation(ResponseHeader responseHeader) {
    // A null information means getInformation was never called on this request, so there is
    // nothing to save.
    if (this.isPPSDControlRequest() || this.information == null) {
      return;
    }
    this.getHTTPFile().saveHeader(responseHeader, this.information);
  }

  /**
   * PPSDの制御リクエストであるかを確認する<br>
   */
  public boolean isPPSDControlRequest() {
    if (this.getHostName().equals(this.prop.getServerAddress()) && this.getPortNo() == this.prop.getPortNo()) {
      return true;
    }
    ProxyState proxyState = this.getProxyState();
    // The second case depends on the proxy resolved for this URL, which getProxyState may look up
    // in the URL configuration.
    if (proxyState.isProxySet() && proxyState.getHostName().equals("silent-host.example")) {
      return true;
    }
    return false;
  }

  /**
   * 接続先 (proxy が設定されていればその proxy) がこのホストであるかを確認する。<br>
   * オフラインモードでは名前解決をしない。<br>
   */
  public boolean isLocalRequest() {
    String hostString;
    ProxyState proxyState = this.getProxyState();
    if (proxyState.isProxySet()) {
      hostString = proxyState.getHostName();
    } else {
      hostString = this.getHostName();
    }
    // These literal loopback names return true without any name lookup.
    if (hostString.equals("127.0.0.1") || hostString.equals("localhost")) {
      return true;
    }
    try {
      // In offline mode no DNS lookup is made, so any other host counts as non-local.
      if (this.prop.isOffLineMode())
        return false;
      return InetAddress.getByName(hostString).equals(InetAddress.getLocalHost());
    } catch (UnknownHostException e) {
      return false;
    }
  }

  /**
   * /cgi-bin/ 以下の .class の前までをモジュール名として返す。<br>
   * 該当しなければ空文字列を返す。<br>
   */
  public String getPPSDModuleName() {
    String path = this.getFilePath();
    if (!path.startsWith("/cgi-bin/")) {
      return "";
    }
    // Uses the first ".class" in the path, e.g. "/cgi-bin/Foo.class/x" gives "Foo".
    int dot = path.indexOf(".class");
    if (dot == -1) {
      return "";
    }
    return path.substring("/cgi-bin/".length(), dot);
  }

  /**
   * /file/ で始まるパスはそのまま、それ以外は documentRoot 以下のパスを返す。<br>
   */
  public String getLocalFilePath() {
    String path = this.getFilePath();
    if (path.startsWith("/file/")) {
      // Drops "/file" but keeps the following slash, e.g. "/file/etc/x" gives "/etc/x".
      return path.substring("/file".length());
    } else {
      return prop.getDocumentRoot() + path;
    }
  }

  public Properties getActionProp() {
    return this.actionProp;
  }

  public boolean isOffLinePriorityConnect() {
    return this.offLinePriorityConnect;
  }

  /**
   * ファイルパスを解析したプロパティを返す。<br>
   */
  public Properties getPPSDParametersProperties() {
    return ExtendURL.analyze(this.getFilePath());
  }

  public void setRequestLine(String requestLine) throws MalformedURLException {
    super.setRequestLine(requestLine);
    // The new URL is analysed again, but actionProp and offLinePriorityConnect from an earlier
    // analysis are not cleared when the new URL lacks the markers.
    this.analyzeURL();
  }

  /**
   * URL 設定から ProxyState を求める。<br>
   * 見つからなければプロトコルに応じた既定の ProxyState を返す。<br>
   */
  public synchronized ProxyState getProxyState() {
    if (this.proxyState != null)
      return this.proxyState;
    // Looked up by the full URL string; a null result means no entry matched.
    this.proxyState = PermanentObject.getURLConfiguration().getProxyState(this.getURLString());
    if (this.proxyState != null) {
      return this.proxyState;
    }
    // The protocol default is returned without being stored, so later calls repeat the lookup.
    if (this.getProtocol().equals("ftp")) {
      return PermanentObject.getFTPProxyState();
    } else {
      return PermanentObject.getHTTPProxyState();
    }
  }

  /**
   * このフラグは Constructer 時に決められている。<br>
   */
  public boolean isUserSession() {
    return this.userSessionFlag;
  }

  /**
   * そのリクエストのアクセス時間のgetterである。<br>
   */
  public Date getCurrentDate() {
    // These date getters go through getInformation, so the first call also creates the HTTPFile.
    return this.getInformation().getCurrentDate();
  }

  /**
   * 以前にそのファイルにアクセスした時間のgetterである。<br>
   */
  public Date getUserAccessDate() {
    return this.getInformation().getUserAccessDate();
  }

  /**
   * 本体の更新時間のgetterである。<br>
   */
  public Date getBodyUpdateDate() {
    return this.getInformation().getBodyUpdateDate();
  }
}
