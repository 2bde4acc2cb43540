/*
 * Holds the proxy daemon's settings as bean properties with built-in defaults, on top of the
 * AppProperties base that takes a title and a property file path. The constructor records the
 * property file's parent directory as confDir and registers RelativeFileEditor for RelativeFile
 * values. Most file-valued properties start as null and get a default on their first get: a name
 * inside confDir, a path relative to the working directory, or a subdirectory of the data
 * directory. Each getter stores its default in the field, so later gets return the same object. A
 * setter replaces the value, and setting null brings the default back on the next get. isSaveItem
 * singles out two property names, and restart hands control to the daemon's shared object.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.beans.PropertyEditorManager;
import java.io.File;

import jp.gr.java_conf.kbttshy.appproperties.AppProperties;
import jp.gr.java_conf.kbttshy.appproperties.RelativeFile;
import jp.gr.java_conf.kbttshy.appproperties.RelativeFileEditor;

public class PPSDProperties extends AppProperties {
  /**
   * new PPSDProperties のときの propertyFile の親ディレクトリが利用される。<br>
   */
  private File confDir;

  private boolean addressCheckMode = true;

  private String allPowerAddress = "127.0.0.1";

  private String alternativeProxy = "";

  private boolean autoDownload = false;

  private String autoDownloadTime = "+0:00";

  private boolean backupMode = false;

  /** #bookmarkFile が void の時には bookmark を参照する。<br> */
  private File bookmarkFile;

  private boolean cacheSaveMode = true;

  /** #cumulativeLogFile が void の時には confDir内の cumppsd.log になる。<br> */
  private RelativeFile cumulativeLogFile;

  private boolean cumulativeLogFileWrite = false;

  private File dataDir;

  private String dataDirs = "";

  private boolean dirDisplayNoCacheMode = true;

  private boolean directorySizeComputeMode = false;

  private boolean directorySortMode = true;

  /** #documentRoot が void の時には confDir内の public_html になる。<br> */
  private RelativeFile documentRoot;

  private int downloadThreadNumber = 3;

  private String emailAddress = "";

  /** #expireLogFile が void の時には confDir内の expire.log になる。<br> */
  private RelativeFile expireLogFile;

  private String ftpAlternativeProxy = "";

  private String ftpProxyHost = "localhost";

  private int ftpProxyPort = 8080;

  private boolean ftpProxySet = false;

  private boolean guiMode = true;

  private String htmlActionString = "HTMLACTION";

  private String htmlDisplayEncoding = "JIS";

  private String htmlInputEncoding = "JISAutoDetect";

  private boolean ignoreCacheControl = false;

  /** #logFile が void の時には confDir内の ppsd.log になる。<br> */
  private RelativeFile logFile;

  private int logHistorySize = 256;

  private int noUserSessionPortNo = 0;

  private String offLinePriorityConnectString = "OFFLINEPRIORITYCONNECT";

  private boolean offLineMode = false;

  private int portNo = 8080;

  private String proxyHost = "localhost";

  private int proxyPort = 8080;

  private boolean proxySet = false;

  private int rereadRefusalTerm = 0;

  private boolean refererDeleteMode = false;

  /** #reserveListFile が void の時には confDir内の reserve.list になる。<br> */
  private RelativeFile reserveListFile;

  /**
   * #reserveListDirectory が void の時には confDir内の reservelist <br>
   * ディレクトリになる。<br>
   */
  private RelativeFile reserveListDirectory;

  /**
   * #tmpDir が void の時には dataDir/tmp になる。<br>
   */
  private File tmpDir;

  private String separatePortNo = ":";

  private String serverAddress = "proxy-control.example";

  private boolean tmpBufferMemoryMode = true;

  /** #urlConfigurationFile が void の時には confDir内の url.conf になる。<br> */
  private File urlConfigurationFile;

  /**
   * PPSDProperties を new する。 引数は AppProperties
   * と同じであるが、以下の内容も行う。<br> - PropertyEditor に、 RelativeFile と RelativeFileEditor
   * が対応されるようにする。<br> - PPSDProperties の new に渡された propertyFile の親ディレクトりを
   * RelativeFile で利用するようにする。<br>
   * また propertyFileの親ディレクトリは #confDir になる。<br>
   */
  public PPSDProperties(String title, String propertyFile) {
    // Java requires the super call first, so confDir is still null until it returns; defaults
    // built from confDir are only meaningful once construction has finished.
    super(title, propertyFile);
    File f = new File(propertyFile);
    // getAbsoluteFile comes before getParentFile so that a bare name still has a parent:
    // "ppsd.conf" becomes "<working dir>/ppsd.conf", whose parent is the working directory;
    // without it getParentFile would return null.
    this.confDir = f.getAbsoluteFile().getParentFile();
    // The editor receives confDir before it is registered for RelativeFile, so values it converts
    // are taken relative to the configuration directory.
    RelativeFileEditor.setRootDir(this.confDir);

    // PropertyEditorManager registration is JVM-wide, so from here on
    // findEditor(RelativeFile.class) yields RelativeFileEditor for every caller, not only this
    // instance.
    PropertyEditorManager.registerEditor(RelativeFile.class, RelativeFileEditor.class);
  }

  public boolean isAddressCheckMode() {
    return addressCheckMode;
  }

  public void setAddressCheckMode(boolean newAddressCheckMode) {
    addressCheckMode = newAddressCheckMode;
  }

  public String getAllPowerAddress() {
    return allPowerAddress;
  }

  public void setAllPowerAddress(String newAllPowerAddress) {
    allPowerAddress = newAllPowerAddress;
  }

  public String getAlternativeProxy() {
    return alternativeProxy;
  }

  public void setAlternativeProxy(String newAlternativeProxy) {
    alternativeProxy = newAlternativeProxy;
  }

  public boolean isAutoDownload() {
    return autoDownload;
  }

  public void setAutoDownload(boolean newAutoDownload) {
    autoDownload = newAutoDownload;
  }

  public String getAutoDownloadTime() {
    return autoDownloadTime;
  }

  public void setAutoDownloadTime(String newAutoDownloadTime) {
    autoDownloadTime = newAutoDownloadTime;
  }

  public boolean isBackupMode() {
    return backupMode;
  }

  public void setBackupMode(boolean newBackupMode) {
    backupMode = newBackupMode;
  }

  public File getBookmarkFile() {
    if (bookmarkFile == null) {
      // A plain relative File, so "bookmark" resolves against the process working directory, not
      // against confDir.
      bookmarkFile = new File("bookmark");
    }
    return bookmarkFile;
  }

  public void setBookmarkFile(File newBookmarkFile) {
    bookmarkFile = newBookmarkFile;
  }

  public boolean isCacheSaveMode() {
    return cacheSaveMode;
  }

  public void setCacheSaveMode(boolean newCacheSaveMode) {
    cacheSaveMode = newCacheSaveMode;
  }

  public RelativeFile getCumulativeLogFile() {
    if (cumulativeLogFile == null) {
      // The default sits inside confDir; because it is cached here, a later change to the editor
      // root does not move it.
      cumulativeLogFile = new RelativeFile(confDir, "cumppsd.log");
    }
    return cumulativeLogFile;
  }

  public void setCumulativeLogFile(RelativeFile newCumulativeLogFile) {
    cumulativeLogFile = newCumulativeLogFile;
  }

  public boolean isCumulativeLogFileWrite() {
    return cumulativeLogFileWrite;
  }

  public void setCumulativeLogFileWrite(boolean newCumulativeLogFileWrite) {
    cumulativeLogFileWrite = newCumulativeLogFileWrite;
  }

  public File getDataDir() {
    if (dataDir == null) {
      // Relative to the working directory, like the bookmark default; getTmpDir builds its default
      // on top of this value.
      dataDir = new File("data");
    }
    return dataDir;
  }

  public void setDataDir(File newDataDir) {
    dataDir = newDataDir;
  }

  public String getDataDirs() {
    return dataDirs;
  }

  public void setDataDirs(String newDataDirs) {
    dataDirs = newDataDirs;
  }

  public boolean isDirDisplayNoCacheMode() {
    return dirDisplayNoCacheMode;
  }

  public void setDirDisplayNoCacheMode(boolean newDirDisplayNoCacheMode) {
    dirDisplayNoCacheMode = newDirDisplayNoCacheMode;
  }

  public boolean isDirectorySizeComputeMode() {
    return directorySizeComputeMode;
  }

  public void setDirectorySizeComputeMode(boolean newDirectorySizeComputeMode) {
    directorySizeComputeMode = newDirectorySizeComputeMode;
  }

  public boolean isDirectorySortMode() {
    return directorySortMode;
  }

  public void setDirectorySortMode(boolean newDirectorySortMode) {
    directorySortMode = newDirectorySortMode;
  }

  public RelativeFile getDocumentRoot() {
    if (documentRoot == null) {
      // PPSDRequest.getLocalFilePath prefixes request paths with this value, so control requests
      // are served from beneath it.
      documentRoot = new RelativeFile(confDir, "public_html");
    }
    return documentRoot;
  }

  public void setDocumentRoot(RelativeFile newDocumentRoot) {
    documentRoot = newDocumentRoot;
  }

  public int getDownloadThreadNumber() {
    return downloadThreadNumber;
  }

  public void setDownloadThreadNumber(int newDownloadThreadNumber) {
    downloadThreadNumber = newDownloadThreadNumber;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String newEmailAddress) {
    emailAddress = newEmailAddress;
  }

  public RelativeFile getExpireLogFile() {
    if (expireLogFile == null) {
      // Default expire log in confDir, created once and reused.
      expireLogFile = new RelativeFile(confDir, "expire.log");
    }
    return expireLogFile;
  }

  public void setExpireLogFile(RelativeFile newExpireLogFile) {
    expireLogFile = newExpireLogFile;
  }

  public String getFtpAlternativeProxy() {
    return ftpAlternativeProxy;
  }

  public void setFtpAlternativeProxy(String newFtpAlternativeProxy) {
    ftpAlternativeProxy = newFtpAlternativeProxy;
  }

  public String getFtpProxyHost() {
    return ftpProxyHost;
  }

  public void setFtpProxyHost(String newFtpProxyHost) {
    ftpProxyHost = newFtpProxyHost;
  }

  public int getFtpProxyPort() {
    return ftpProxyPort;
  }

  public void setFtpProxyPort(int newFtpProxyPort) {
    ftpProxyPort = newFtpProxyPort;
  }

  public boolean isFtpProxySet() {
    return ftpProxySet;
  }

  public void setFtpProxySet(boolean newFtpProxySet) {
    ftpProxySet = newFtpProxySet;
  }

  public boolean isGuiMode() {
    return guiMode;
  }

  public void setGuiMode(boolean newGuiMode) {
    guiMode = newGuiMode;
  }

  /**
   * HTMLActionString getter<br>
   * setter は無い。<br>
   */
  public String getHtmlActionString() {
    // The returned marker is the suffix PPSDRequest looks for just before the last '?' to split
    // off action parameters.
    return htmlActionString;
  }

  public String getHtmlDisplayEncoding() {
    return htmlDisplayEncoding;
  }

  public void setHtmlDisplayEncoding(String newHtmlDisplayEncoding) {
    htmlDisplayEncoding = newHtmlDisplayEncoding;
  }

  public String getHtmlInputEncoding() {
    return htmlInputEncoding;
  }

  public void setHtmlInputEncoding(String newHtmlInputEncoding) {
    htmlInputEncoding = newHtmlInputEncoding;
  }

  public boolean isIgnoreCacheControl() {
    return ignoreCacheControl;
  }

  public void setIgnoreCacheControl(boolean newIgnoreCacheControl) {
    ignoreCacheControl = newIgnoreCacheControl;
  }

  public RelativeFile getLogFile() {
    if (logFile == null) {
      // Default main log in confDir, created once and reused.
      logFile = new RelativeFile(confDir, "ppsd.log");
    }
    return logFile;
  }

  public void setLogFile(RelativeFile newLogFile) {
    logFile = newLogFile;
  }

  public int getLogHistorySize() {
    return logHistorySize;
  }

  public void setLogHistorySize(int newLogHistorySize) {
    logHistorySize = newLogHistorySize;
  }

  public int getNoUserSessionPortNo() {
    return noUserSessionPortNo;
  }

  public void setNoUserSessionPortNo(int newNoUserSessionPortNo) {
    noUserSessionPortNo = newNoUserSessionPortNo;
  }

  public String getOffLinePriorityConnectString() {
    // PPSDRequest strips this suffix from request URLs and records its presence as an
    // offline-priority flag.
    return offLinePriorityConnectString;
  }

  public void setOffLinePriorityConnectString(String newOffLinePriorityConnectString) {
    offLinePriorityConnectString = newOffLinePriorityConnectString;
  }

  public boolean isOffLineMode() {
    return offLineMode;
  }

  public void setOffLineMode(boolean newOffLineMode) {
    offLineMode = newOffLineMode;
  }

  public int getPortNo() {
    // Together with serverAddress, this port decides in PPSDRequest whether a request is addressed
    // to the daemon itself.
    return portNo;
  }

  public void setPortNo(int newPortNo) {
    portNo = newPortNo;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public void setProxyHost(String newProxyHost) {
    proxyHost = newProxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int newProxyPort) {
    proxyPort = newProxyPort;
  }

  public boolean isProxySet() {
    return proxySet;
  }

  public void setProxySet(boolean newProxySet) {
    proxySet = newProxySet;
  }

  public boolean isRefererDeleteMode() {
    return refererDeleteMode;
  }

  public void setRefererDeleteMode(boolean newRefererDeleteMode) {
    refererDeleteMode = newRefererDeleteMode;
  }

  public int getRereadRefusalTerm() {
    return rereadRefusalTerm;
  }

  public void setRereadRefusalTerm(int newRereadRefusalTerm) {
    rereadRefusalTerm = newRereadRefusalTerm;
  }

  public RelativeFile getReserveListDirectory() {
    if (reserveListDirectory == null) {
      // Default reserve-list directory in confDir; it is only named here and not created on disk.
      reserveListDirectory = new RelativeFile(confDir, "reservelist");
    }
    return reserveListDirectory;
  }

  public void setReserveListDirectory(RelativeFile newReserveListDirectory) {
    reserveListDirectory = newReserveListDirectory;
  }

  public RelativeFile getReserveListFile() {
    if (reserveListFile == null) {
      // Default reserve list file in confDir, created once and reused.
      reserveListFile = new RelativeFile(confDir, "reserve.list");
    }
    return reserveListFile;
  }

  public void setReserveListFile(RelativeFile newReserveListFile) {
    reserveListFile = newReserveListFile;
  }

  public String getSeparatePortNo() {
    return separatePortNo;
  }

  public void setSeparatePortNo(String newSeparatePortNo) {
    separatePortNo = newSeparatePortNo;
  }

  public String getServerAddress() {
    // PPSDRequest compares a request's host name with this string, together with portNo, to
    // recognise control requests.
    return serverAddress;
  }

  public void setServerAddress(String newServerAddress) {
    serverAddress = newServerAddress;
  }

  public boolean isTmpBufferMemoryMode() {
    return tmpBufferMemoryMode;
  }

  public void setTmpBufferMemoryMode(boolean newTmpBufferMemoryMode) {
    tmpBufferMemoryMode = newTmpBufferMemoryMode;
  }

  public File getTmpDir() {
    if (tmpDir == null) {
      // Goes through getDataDir so an unset dataDir still yields a path, e.g. "data" gives
      // "data/tmp". Once cached, tmpDir stays put even if setDataDir is called later, and no
      // setter exists to change it.
      tmpDir = new File(getDataDir(), "tmp");
    }
    return tmpDir;
  }

  public File getUrlConfigurationFile() {
    if (urlConfigurationFile == null) {
      // The default is a RelativeFile inside confDir, but the field and setter are typed File, so
      // any plain File can replace it.
      urlConfigurationFile = new RelativeFile(confDir, "url.conf");
    }
    return urlConfigurationFile;
  }

  public void setUrlConfigurationFile(File newUrlConfigurationFile) {
    urlConfigurationFile = newUrlConfigurationFile;
  }

  /**
   * bookmarkFile と dataDir の項目のときだけ true を返す。<br>
   */
  public boolean isSaveItem(String itemName) {
    // Exact, case-sensitive comparison against two property names; a null itemName throws
    // NullPointerException.
    if (itemName.equals("bookmarkFile") || itemName.equals("dataDir")) {
      return true;
    }
    return false;
  }

  /**
   * PersonalProxyServerDaemon.permanentObject の restart を呼び出す。<br>
   */
  public void restart() {
    // The static field must already hold an object, otherwise this call throws
    // NullPointerException.
    PersonalProxyServerDaemon.permanentObject.restart();
  }

  protected Object clone() {
    // Keeps protected access and relays straight to AppProperties.clone; no fields are copied
    // separately here.
    return super.clone();
  }

  /**
   * テストを行う。<br>
   */
  public static void main(String[] args) {
    // Manual check: a fixed absolute path makes confDir that file's parent directory, then show()
    // from AppProperties is called.
    PPSDProperties ppsdProperties = new PPSDProperties("test", "/home/someuser/.ppsd/ppsd.conf.bak");
    ppsdProperties.show();
  }
}
