/*
 * Defines a concrete set of application settings as bean properties with initial values, which
 * JAppProperties lists, loads, saves and edits. Settings typed File default lazily to bare names
 * such as bookmark. Those typed RelativeFile default to names under confDir, the directory holding
 * the property file. The constructor sets confDir and registers RelativeFileEditor with that
 * directory as its root before any introspection, so defaults and loaded relative paths resolve
 * against the same place.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.beans.PropertyEditorManager;
import java.io.File;

public class Sample extends JAppProperties {
	/**
	 * Field initializers are the defaults that init records as text; for example, portNo 8080 is
	 * recorded as 8080, and an equal value is left out of a save unless the file already holds it.
	 */
	private boolean addressCheckMode = true;
	private String allPowerAddress = "127.0.0.1";
	/**
	 * Has no accessors, so it is not a listed property; it is set only by the constructor and used
	 * for the RelativeFile defaults.
	 */
	private File confDir;
	private String alternativeProxy = "";
	private boolean autoDownload = false;
	private String autoDownloadTime = "+0:00";
	private boolean backupMode = false;
	private File bookmarkFile;
	private boolean cacheSaveMode = true;
	private RelativeFile cumulativeLogFile;
	private boolean cumulativeLogFileWrite = false;
	private File dataDir;
	private String dataDirs = "";
	private boolean directorySizeComputeMode = false;
	private boolean directorySortMode = true;
	private int downloadThreadNumber = 3;
	private File documentRoot;
	private String emailAddress = "";
	/**
	 * Has a getter but no setter, so init drops it and it is never loaded, saved or shown.
	 */
	private String htmlActionString = "HTMLACTION";
	private String htmlDisplayEncoding = "JIS";
	private String htmlInputEncoding = "JISAutoDetect";
	private RelativeFile logFile;
	private int logHistorySize = 256;
	private int noUserSessionPortNo = 0;
	private String offLinePriorityConnectString = "OFFLINEPRIORITYCONNECT";
	private boolean offLineMode = false;
	private int portNo = 8080;
	private String proxyHost = "localhost";
	private int proxyPort = 8080;
	private boolean proxySet = false;
	private RelativeFile reserveListFile;
	private RelativeFile reserveListDirectory;
	private String separatePortNo = ":";
	private String serverAddress = "server.example";
	private boolean tmpBufferMemoryMode = false;

	public boolean isAddressCheckMode() {
		return addressCheckMode;
	}

	public void setAddressCheckMode(boolean addressCheckMode) {
		this.addressCheckMode = addressCheckMode;
	}

	public String getAllPowerAddress() {
		return allPowerAddress;
	}

	public void setAllPowerAddress(String allPowerAddress) {
		this.allPowerAddress = allPowerAddress;
	}

	public String getAlternativeProxy() {
		return alternativeProxy;
	}

	public void setAlternativeProxy(String alternativeProxy) {
		this.alternativeProxy = alternativeProxy;
	}

	public boolean isAutoDownload() {
		return autoDownload;
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	public String getAutoDownloadTime() {
		return autoDownloadTime;
	}

	public void setAutoDownloadTime(String autoDownloadTime) {
		this.autoDownloadTime = autoDownloadTime;
	}

	public boolean isBackupMode() {
		return backupMode;
	}

	public void setBackupMode(boolean backupMode) {
		this.backupMode = backupMode;
	}

	/**
	 * init calls this getter, so the lazily created bookmark file becomes the recorded default and
	 * stays in the field from then on.
	 */
	public File getBookmarkFile() {
		if (bookmarkFile == null)
			bookmarkFile = new File("bookmark");
		return bookmarkFile;
	}

	public void setBookmarkFile(File bookmarkFile) {
		this.bookmarkFile = bookmarkFile;
	}

	public boolean isCacheSaveMode() {
		return cacheSaveMode;
	}

	public void setCacheSaveMode(boolean cacheSaveMode) {
		this.cacheSaveMode = cacheSaveMode;
	}

	/**
	 * Introspector decapitalizes the part after get or set, so this getter and
	 * setCumulativeLogFile both map to the property name cumulativeLogFile.
	 */
	public RelativeFile getcumulativeLogFile() {
		if (cumulativeLogFile == null)
			cumulativeLogFile = new RelativeFile(confDir,"cumppsd.log");
		return cumulativeLogFile;
	}

	public void setCumulativeLogFile(RelativeFile cumulativeLogFile) {
		this.cumulativeLogFile = cumulativeLogFile;
	}

	public boolean isCumulativeLogFileWrite() {
		return cumulativeLogFileWrite;
	}

	public void setCumulativeLogFileWrite(boolean cumulativeLogFileWrite) {
		this.cumulativeLogFileWrite = cumulativeLogFileWrite;
	}

	public File getDataDir() {
		if (dataDir == null)
			dataDir = new File("data");
		return dataDir;
	}

	public void setDataDir(File dataDir) {
		this.dataDir = dataDir;
	}

	public String getDataDirs() {
		return dataDirs;
	}

	public void setDataDirs(String dataDirs) {
		this.dataDirs = dataDirs;
	}

	public boolean isDirectorySizeComputeMode() {
		return directorySizeComputeMode;
	}

	public void setDirectorySizeComputeMode(boolean directorySizeComputeMode) {
		this.directorySizeComputeMode = directorySizeComputeMode;
	}

	public boolean isDirectorySortMode() {
		return directorySortMode;
	}

	public void setDirectorySortMode(boolean directorySortMode) {
		this.directorySortMode = directorySortMode;
	}

	public int getDownloadThreadNumber() {
		return downloadThreadNumber;
	}

	public void setDownloadThreadNumber(int downloadThreadNumber) {
		this.downloadThreadNumber = downloadThreadNumber;
	}

	public File getDocumentRoot() {
		if (documentRoot == null)
			documentRoot = new File("public_html");
		return documentRoot;
	}

	public void setDocumentRoot(File documentRoot) {
		this.documentRoot = documentRoot;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getHtmlActionString() {
		return htmlActionString;
	}

	public String getHtmlDisplayEncoding() {
		return htmlDisplayEncoding;
	}
	public void setHtmlDisplayEncoding(String htmlDisplayEncoding) {
		this.htmlDisplayEncoding = htmlDisplayEncoding;
	}

	public String getHtmlInputEncoding() {
		return htmlInputEncoding;
	}

	public void setHtmlInputEncoding(String htmlInputEncoding) {
		this.htmlInputEncoding = htmlInputEncoding;
	}

	public RelativeFile getLogFile() {
		if (logFile == null)
			logFile = new RelativeFile(confDir,"ppsd.log");
		return logFile;
	}

	public void setLogFile(RelativeFile logFile) {
		this.logFile = logFile;
	}

	public int getLogHistorySize() {
		return logHistorySize;
	}

	public void setLogHistorySize(int logHistorySize) {
		this.logHistorySize = logHistorySize;
	}

	public int getNoUserSessionPortNo() {
		return noUserSessionPortNo;
	}

	public void setNoUserSessionPortNo(int noUserSessionPortNo) {
		this.noUserSessionPortNo = noUserSessionPortNo;
	}

	public String getOffLinePriorityConnectString() {
		return offLinePriorityConnectString;
	}

	public void setOffLinePriorityConnectString(String offLinePriorityConnectString) {
		this.offLinePriorityConnectString = offLinePriorityConnectString;
	}

	public boolean isOffLineMode() {
		return offLineMode;
	}

	public void setOffLineMode(boolean offLineMode) {
		this.offLineMode = offLineMode;
	}

	public int getPortNo() {
		return portNo;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean isProxySet() {
		return proxySet;
	}

	public void setProxySet(boolean proxySet) {
		this.proxySet = proxySet;
	}

	public RelativeFile getReserveListDirectory() {
		if (reserveListDirectory == null)
			reserveListDirectory = new RelativeFile(confDir,"reservelist");
		return reserveListDirectory;
	}

	public void setReserveListDirectory(RelativeFile reserveListDirectory) {
		this.reserveListDirectory = reserveListDirectory;
	}

	public RelativeFile getReserveListFile() {
		if (reserveListFile == null)
			reserveListFile = new RelativeFile(confDir,"reserve.list");
		return reserveListFile;
	}

	public void setReserveListFile(RelativeFile reserveListFile) {
		this.reserveListFile = reserveListFile;
	}

	public String getSeparatePortNo() {
		return separatePortNo;
	}

	public void setSeparatePortNo(String separatePortNo) {
		this.separatePortNo = separatePortNo;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public boolean isTmpBufferMemoryMode() {
		return tmpBufferMemoryMode;
	}

	public void setTmpBufferMemoryMode(boolean tmpBufferMemoryMode) {
		this.tmpBufferMemoryMode = tmpBufferMemoryMode;
	}

	/**
	 * The names compared are the display names used as file keys, and these three are written on
	 * every save even at their defaults.
	 */
	public boolean isSaveItem(String itemName) {
		if (itemName.equals("bookmarkFile") || itemName.equals("dataDir") || itemName.equals("documentRoot"))
			return true;
		return false;
	}

	/**
	 * Does nothing, so the Restart button has no effect for this class.
	 */
	public void restart() {
	}

	public Sample(String title,String propertyFile) {
		super(title,propertyFile);
		// The property file path must include a directory, because for a bare name getParent
		// returns null and new File(null) throws NullPointerException.
		File f = new File(propertyFile);
		confDir = new File(f.getParent());
		// The root is static, so the last constructed Sample sets it for every RelativeFileEditor.
		RelativeFileEditor.setRootDir(confDir);

		// Registered before any init, so RelativeFile-typed properties get this editor when init
		// looks them up; the superclass constructor has already registered one for File.
		PropertyEditorManager.registerEditor(RelativeFile.class,RelativeFileEditor.class);
	}

	public static void main(String args[]) {
		// Opens the sheet with the field defaults; nothing is read from the file until Load is
		// pressed.
		new Sample("Sample","/home/user/.ppsd/ppsd.conf.bak").show();
	}
}
