/*
 * Maps URL strings for http, ftp and file, plus an empty root entry, onto files under one or more
 * local data directories, storing each resource as a body file beside a ".header" file. A static
 * init must run before getHTTPFile, because it sets the optional instance cache, the MD5 digest
 * used to tell POST bodies apart, the data directory list and the host/port separator used in
 * on-disk names. Each instance builds candidate RealHTTPFile locations and picks the first
 * readable one, falling back to the first candidate. Reads go through that choice, while
 * bodyOutput picks the first candidate whose body file can be created, optionally after moving the
 * old copy to "===" backup names. Header data is parsed lazily into ResponseHeader and
 * InformationHeader fields and written back through headerWrite.
 */
package jp.gr.java_conf.kbttshy.ppsd.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;
import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.Information;
import jp.gr.java_conf.kbttshy.ppsd.InformationHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseErrorException;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;

public class HTTPFile {
    /**
     * Default ports are dropped from host/port names in getHostPortNameSub, but only when the
     * protocol matches.
     */
    private final int DefaultHTTPPortNo = 80;
    private final int DefaultFTPPortNo = 21;
    /**
     * Instances keyed by getURLString(); stays null unless init received a nonzero table size, and
     * then getHTTPFile returns a fresh instance every call.
     */
    private static Hashtable httpFileTable;
    /**
     * Data directories in search order, with the primary dataDir first.
     */
    private static Vector dataDirVector;
    /**
     * Separator placed between host and port in on-disk directory names; canonical strings use ":"
     * instead.
     */
    private static String separatePortNo;
    /**
     * Null when MD5 is unavailable, in which case analyzeURLString falls back to the String hash
     * code of the POST body.
     */
    private static MessageDigest md;

    public static void init() {
	// Table size 0 leaves any existing cache as it is, so on a first call caching stays off.
	init(0, System.getProperty("user.dir"), "", ":");
    }

    public static void init(String dataDir, String dataDirs,
			    String separatePortNo) {
	init(1024, dataDir, dataDirs, separatePortNo);
    }

    /**
     * A tableSize of 0 keeps the previous table, which is null on the first call.
     */
    public static void init(int tableSize, String dataDir, String dataDirs,
			    String separatePortNo) {
	if (tableSize != 0) {
	    httpFileTable = new Hashtable(tableSize);
	}
	try {
	    md = MessageDigest.getInstance("MD5");
	} catch(NoSuchAlgorithmException e) {
	    e.printStackTrace();
	    md = null;
	}
	setDataDirVector(dataDir, dataDirs);
	HTTPFile.separatePortNo = separatePortNo;
    }

    /**
     * Joins dataDir and dataDirs with the path separator and splits them again; StringTokenizer
     * drops empty tokens, so an empty dataDirs adds nothing. Example on Unix: "/cache" and "/a:/b"
     * give ["/cache", "/a", "/b"].
     */
    private static void setDataDirVector(String dataDir, String dataDirs) {
	String dataDirString;

	dataDirVector = new Vector();
	dataDirString = 	  dataDir
			+ File.pathSeparator + dataDirs;
	StringTokenizer st;
	st = new StringTokenizer(dataDirString, File.pathSeparator);
	while (st.hasMoreTokens()) {
	    dataDirVector.addElement(st.nextToken());
	}
    }

    public static HTTPFile getHTTPFile(String urlString) {
	return getHTTPFile(urlString, null);
    }

    /**
     * Synchronized so the lookup and the put on the cache happen together. A new instance is
     * always built first, then discarded when an equal key is cached, so callers share one
     * instance and its loaded headers. Returns null for rejected URLs.
     */
    public static synchronized HTTPFile getHTTPFile(String urlString, byte[] buffer) {
	HTTPFile httpFile;
	httpFile = createHTTPFile(urlString, buffer);
	if (httpFile == null) return null;
	if (httpFileTable == null) return httpFile;
	HTTPFile cached;
	cached = (HTTPFile)httpFileTable.get(httpFile.getURLString());
	if (cached == null) {
	    httpFileTable.put(httpFile.getURLString(), httpFile);
	} else {
	    httpFile = cached;
	}
	return httpFile;
    }

    private static HTTPFile createHTTPFile(String urlString) {
	return createHTTPFile(urlString, null);
    }

    /**
     * A constructor rejection (bad URL or a path outside the data directories) becomes null.
     */
    private static HTTPFile createHTTPFile(String urlString, byte[] buffer) {
	HTTPFile httpFile;
	try {
	    httpFile = new HTTPFile(urlString, buffer);
	} catch(java.net.MalformedURLException e) {
	    httpFile = null;
	}
	return httpFile;
    }

    /**
     * An empty protocol denotes the root entry and an empty hostName a protocol-level entry;
     * elements, getParent and delete branch on these.
     */
    private String protocol;	// scheme
    private String hostName;
    private int portNo;
    private String filePath;
    
    /**
     * Candidate locations in the order subHTTPFile built them; bodyOutput and delete walk all of
     * them.
     */
    private Vector realHTTPFileVector = new Vector();
    /**
     * Candidate currently chosen for reading and writing, or null when none was readable;
     * bodyOutput reassigns it.
     */
    private RealHTTPFile realHTTPFile;
    private RealHTTPFile firstRealHTTPFile;
    /**
     * Loaded lazily by headerRead, which treats a non-null informationHeader as already loaded.
     */
    private ResponseHeader  responseHeader;
    private InformationHeader informationHeader;

    private HTTPFile(String url, byte[] buffer)
	throws java.net.MalformedURLException {

	String urlString;
	// Normalizes the string first, so the cache key and the on-disk path both reflect "index.html"
	// and any POST suffix.
	urlString = analyzeURLString(url, buffer);

	URL u;
	try {
	    u = new URL(urlString);
	    // A URL without a path is treated as the host root "/".
	    subHTTPFile
		(u.getProtocol(), u.getHost(), u.getPort(),
		 u.getFile().equals("") ? "/" : u.getFile());
	} catch(java.net.MalformedURLException e) {
	    // Strings java.net.URL rejects are accepted only as a bare protocol: "http" or "ftp:..."
	    // becomes a protocol-level entry with empty host and path, and "" becomes the root.
	    if (!urlString.equals("")) {
		int i;
		String protocol;
		i = urlString.indexOf(":");
		if (i != -1) {
		    protocol = urlString.substring(0, i);
		} else {
		    protocol = urlString;
		}
		if (   !protocol.equals("http")
		    && !protocol.equals("ftp")) {
		    throw new java.net.MalformedURLException();
		}
		subHTTPFile(protocol, "", 0, "");
	    } else {
		subHTTPFile("",       "", 0, "");
	    }
	}
	// Rejects any http or ftp candidate that resolves outside its data directory, for example a
	// path using "..".
	if (   !this.protocol.equals("")
	    && !this.protocol.equals("file")
	    && !isInDataDirs()) {
	    throw new java.net.MalformedURLException();
	}
    }

    /**
     * Compares canonical paths; the trailing separator keeps "/data2/x" from matching base
     * "/data". Any IOException counts as outside.
     */
    private boolean isInDataDirs() {
	Enumeration e;
	e = realHTTPFileVector.elements();
	while (e.hasMoreElements()) {
	    RealHTTPFile f = (RealHTTPFile)e.nextElement();
	    try {
		String base = new File(f.getDataDir()).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
		    base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
		    return false;
		}
	    } catch(IOException ex) {
		return false;
	    }
	}
	return true;
    }

    private String analyzeURLString(String urlString, byte[] buffer) {
	// Both cases of the encoded tilde are decoded so "%7E" and "~" map to the same key and file.
	urlString = stringReplace(urlString, "%7E", "~");
	urlString = stringReplace(urlString, "%7e", "~");
	if (urlString.endsWith("/")) {
	    urlString = urlString + "index.html";
	}
	if (urlString.endsWith("/.")) {
	    urlString = urlString.substring(0, urlString.length() - 2);
	}
	// POST requests get a "POST" plus number suffix built from the first four digest bytes, so
	// different bodies to one URL map to different entries.
	if (buffer != null) {
	    int value = 0;
	    if (md != null) {
		byte[] digest = md.digest(buffer);
		value =   digest[0] * 256 * 256 * 256
		        + digest[1] * 256 * 256
			+ digest[2] * 256
			+ digest[3];
	    } else {
		value = (new String(buffer)).hashCode();
	    }
	    urlString = urlString + "POST" + value;
	}
	return urlString;
    }

    private String getURLString() {
	return   protocol + "://" + hostName + ":" + Integer.toString(portNo)
	       + "/" + filePath;
    }

    private void subHTTPFile(String protocol, String hostName,
					int portNo, String filePath) {
	this.protocol = protocol;
	// The host is lowercased so differently cased hosts share one key and directory.
	this.hostName = hostName.toLowerCase();
	this.portNo   = portNo;
	this.filePath = filePath;
	String hostPortName;
	hostPortName = getHostPortName();
	// Each data directory yields two candidates, one laid out by path and one named by the path's
	// hash code directly under the host directory; file URLs get one candidate at the literal
	// path.
	if (!protocol.equals("file")) {
	    RealHTTPFile f;
	    Enumeration e;
	    String dataDir;
	    e = dataDirVector.elements();
	    while (e.hasMoreElements()) {
		dataDir = (String)e.nextElement();
		f = new RealHTTPFile(
				    dataDir, protocol, hostPortName, filePath);
		realHTTPFileVector.addElement(f);
		f = new RealHTTPFile(
				     dataDir, protocol, hostPortName,
				     "/" + filePath.hashCode());
		realHTTPFileVector.addElement(f);
	    }
	} else {
	    realHTTPFileVector.addElement(
			new RealHTTPFile("/", protocol, hostPortName, filePath));
	}
	Enumeration e;
	e = realHTTPFileVector.elements();
	// Picks the first candidate that exists and is readable, recording the very first candidate as
	// the fallback used by getRealHTTPFile and mkdir.
	while (e.hasMoreElements()) {
	    realHTTPFile = (RealHTTPFile)e.nextElement();
	    if (firstRealHTTPFile == null) firstRealHTTPFile = realHTTPFile;
	    if (realHTTPFile.exists() && realHTTPFile.canRead()) {
		if (realHTTPFile.isFile()) {
		    return;
		}
		if (realHTTPFile.isDirectory()) {
		    return;
		}
	    }
	}
	realHTTPFile = null;
    }

    /**
     * Replaces occurrences left to right without rescanning inserted text. Example: "a%7Eb%7E"
     * with "%7E" to "~" gives "a~b~".
     */
    private String stringReplace(
			String src, String before, String after) {
	StringBuffer dest;
	dest = new StringBuffer();
	int i, j;
	i = 0;
	j = 0;
	do {
	    j = src.indexOf(before, i);
	    if (j == -1) {
		dest.append(src.substring(i));
		return new String(dest);
	    }
	    dest.append(src.substring(i, j));
	    dest.append(after);
	    i = j + before.length();
	} while (i <= src.length());
	return new String(dest);
    }

    public boolean exists() {
	// These queries go through getRealHTTPFile, so for an entry never stored they describe the
	// first candidate location.
	return getRealHTTPFile().exists();
    }

    public boolean canRead() {
	return getRealHTTPFile().canRead();
    }

    public boolean isFile() {
	return getRealHTTPFile().isFile();
    }
    
    public boolean isDirectory() {
	return getRealHTTPFile().isDirectory();
    }
    
    public long length() {
	// Counts the body plus its header file, unlike getBodyLength.
	return getRealHTTPFile().length();
    }

    public String getProtocol() {
	return protocol;
    }

    public String getHostName() {
	return hostName;
    }

    public String getName() {
	return getRealHTTPFile().getName();
    }
    
    public String getPath() {
	return getRealHTTPFile().getPath();
    }
    
    public boolean canWrite() {
	return getRealHTTPFile().canWrite();
    }
    
    public boolean isAbsolute() {
	return getRealHTTPFile().isAbsolute();
    }

    /**
     * Recurses through elements(); files add body plus header, while a subdirectory adds only the
     * sizes of what it contains.
     */
    public long getDirectorySize() {
	long total;
	total = 0;
	Enumeration e;
	HTTPFile f;
	e = elements();
	while (e.hasMoreElements()) {
	    f = (HTTPFile)e.nextElement();
	    if (f.isDirectory()) {
		total += f.getDirectorySize();
	    } else {
		total += f.length();
	    }
	}
	return total;
    }

    public long getBodyLength() {
	return getBodyFile().length();
    }

    public File getBodyFile() {
	return getRealHTTPFile().getBodyFile();
    }

    public long getHeaderLength() {
	return getHeaderFile().length();
    }

    public long getHeaderLastModified() {
	return getHeaderFile().lastModified();
    }

    public File getHeaderFile() {
	return getRealHTTPFile().getHeaderFile();
    }

    public long lastModified() {
	return getRealHTTPFile().lastModified();
    }

    public ContentType getContentType() {
	return getRealHTTPFile().getContentType();
    }

    /**
     * Falls back to the first candidate when no stored copy was found.
     */
    private RealHTTPFile getRealHTTPFile() {
	if (realHTTPFile == null) {
	    return firstRealHTTPFile;
	} else {
	    return realHTTPFile;
	}
    }

    /**
     * Lists child entries by merging the directory listings of all candidates in order.
     * hasMoreElements must run before each nextElement, since it prepares httpFileCode. Children
     * come from createHTTPFile, bypassing the cache, and may be null.
     */
    public Enumeration elements() {
	return new Enumeration() {
	    String httpFileCode;
	    Enumeration urlStringEnum;
	    Enumeration realHTTPFileVectorEnum;
	    Hashtable htable = new Hashtable();
	    {
		// A non-directory entry leaves urlStringEnum null, giving an empty enumeration.
		if (isDirectory()) {
		    realHTTPFileVectorEnum
			    = realHTTPFileVector.elements();
		    RealHTTPFile f;
		    if (realHTTPFileVectorEnum.hasMoreElements()) {
			f = (RealHTTPFile)
				realHTTPFileVectorEnum.nextElement();
			urlStringEnum = f.elements();
		    }
		}
	    }
	    public boolean hasMoreElements() {
		String s;
		if (urlStringEnum == null) {
		    return false;
		}
		while (true) {
		    // When one candidate's listing runs out, moves to the next candidate; names rejected
		    // by makeURLString are skipped.
		    while (!urlStringEnum.hasMoreElements()) {
			if (!realHTTPFileVectorEnum.hasMoreElements()) {
			    return false;
			}
			RealHTTPFile f;
			f = (RealHTTPFile)
			    realHTTPFileVectorEnum.nextElement();
			urlStringEnum = f.elements();
		    }
		    s = (String)urlStringEnum.nextElement();
		    if ((httpFileCode = makeURLString(s)) != null) {
			return true;
		    }
		}
	    }
	    private String makeURLString(String s) {
		String urlString = null;
		if (htable.put(s, "") == null) {
		    if (protocol.equals("")) {
			if (   s.equals("http")
			    || s.equals("ftp")) {
			    urlString = s + ":/";
			} else {
			    urlString = null;
			}
		    } else if (hostName.equals("")) {
			urlString = protocol + "://" + s;
		    } else {
			String path = getCanonicalFilePath();
			if (path.equals("/")) {
			    urlString = protocol + "://" + getHostPortName()
					+ "/" + s;
			} else {
			    urlString = protocol + "://" + getHostPortName()
					+ path + "/" + s;
			}
		    }

		}
		return urlString;
	    }
	    public Object nextElement() {
		return createHTTPFile(httpFileCode);
	    }
	};
    }

    public String getCanonicalPath() {
	if (protocol.equals("")) {
	    return "";
	} else {
	    String hostPortName = getCanonicalHostPortName();
	    if (hostPortName.equals(""))   return protocol + ":/";
	    String path = getCanonicalFilePath();
	    if (path.equals("/")) {
		return protocol + "://" + hostPortName;
	    } else {
		return protocol + "://" + hostPortName + path;
	    }
	}
    }

    public HTTPFile getParent() {
	if (isRootDirectory()) {
	    return this;
	} else if (hostName.equals("")) {
	    return getHTTPFile("");
	} else if (getCanonicalFilePath().equals("/")) {
	    return getHTTPFile(protocol);
	} else {
	    return getHTTPFile
		       (   protocol + "://" + getHostPortName()
			   + getParentCanonicalFilePath());
	}
    }

    public boolean isRootDirectory() {
	if (protocol.equals("")) {
	    return true;
	} else {
	    return false;
	}
    }

    public boolean mkdir() {
	// Only the first candidate is created; the hash-named candidates are never made into
	// directories here.
	return firstRealHTTPFile.mkdir();
    }

    public boolean mkdirs() throws IOException {
	// An existing directory returns false, as File.mkdirs does.
	if (firstRealHTTPFile.exists() && firstRealHTTPFile.isDirectory()) {
	    return false;
	}
	if (mkdir()) return true;
	// If a single mkdir fails, the parent chain is created first. The root's getParent returns
	// itself, so the recursion ends in File.mkdirs on the root's data directory.
	HTTPFile parent = getParent();
	if (parent == this) {
	    if (isRootDirectory()) {
		return firstRealHTTPFile.mkdirs();
	    } else {
		System.err.println
		    ("ppsd: HTTPFile.mkdirs(), HTTPFile = " + this);
		return false;
	    }
	} else {
	    // the parent may have been made by another thread meanwhile
	    if (parent != null) parent.mkdirs();
	    return mkdir();
	}
    }

    public void delete() {
	// Root and protocol-level entries are never deleted; otherwise every existing candidate, in
	// every data directory, is removed.
	if (protocol.equals("") || hostName.equals("")) {
	    return;
	}
	RealHTTPFile realHTTPFile;
	Enumeration e;
	e = realHTTPFileVector.elements();
	while (e.hasMoreElements()) {
	    realHTTPFile = (RealHTTPFile)e.nextElement();
	    if (realHTTPFile.exists()) {
		realHTTPFile.delete();
	    }
	}
    }

    public String toString() {
	return getCanonicalPath();
    }

    /**
     * Returns null when no header file exists; the caller closes the stream.
     */
    public InputStream getHeaderInputStream() throws IOException {
	File headerFile;
	headerFile = getHeaderFile();
	if (headerFile.exists()) {
	    return new FileInputStream(headerFile);
	} else {
	    return null;
	}
    }

    public InputStream getBodyInputStream() throws IOException {
	if (realHTTPFile == null) {
	    return null;
	}
	return new FileInputStream(realHTTPFile.getBodyFile());
    }

    /**
     * With no chosen candidate the header goes to a NullOutputStream rather than to a file.
     */
    public OutputStream getHeaderOutputStream() throws IOException {
	if (realHTTPFile == null) {
	    return new NullOutputStream();
	} else {
	    return new FileOutputStream(getHeaderFile());
	}
    }

    public InputStream getBackupBodyInputStream() throws IOException {
	if (realHTTPFile == null) {
	    return null;
	}
	return new FileInputStream(realHTTPFile.getBackupBodyFile());
    }

    public OutputStream getBackupHeaderOutputStream() throws IOException {
	if (realHTTPFile == null) {
	    return new NullOutputStream();
	} else {
	    return new FileOutputStream(realHTTPFile.getBackupHeaderFile());
	}
    }

    public OutputStream getBodyOutputStream(boolean backupMode)
						throws IOException {
	File bodyFile = bodyOutput(backupMode);
	if (bodyFile == null) {
	    return new NullOutputStream();
	} else {
	    return new FileOutputStream(bodyFile);
	}
    }

    /**
     * Moves an already written file into the body location. It returns the original file when no
     * location is writable and null when the rename fails. The old body is removed first because
     * File.renameTo can fail onto an existing file on some platforms.
     */
    public File bodyRenameOutput(File file, boolean backupMode)
						throws IOException {
	File bodyFile = bodyOutput(backupMode);
	if (bodyFile == null) return file;
	if (bodyFile.exists()) {
	    bodyFile.delete();
	}
	if (file.renameTo(bodyFile)) {
	    return bodyFile;
	} else {
	    return null;
	}
    }

    /**
     * Creates the parent directories, then tries candidates in order. In backup mode the current
     * copy is first moved to the tried candidate's "===" names. realHTTPFile is switched before
     * the test creation so that later header writes land beside the new body. An IOException moves
     * on to the next candidate.
     */
    private File bodyOutput(boolean backupMode) throws IOException {
	HTTPFile parent = getParent();
	parent.mkdirs();
	RealHTTPFile tmpRealHTTPFile;
	File tmpBodyFile;
	Enumeration e;
	e = realHTTPFileVector.elements();
	while (e.hasMoreElements()) {
	    tmpRealHTTPFile = (RealHTTPFile)e.nextElement();
	    try {
		if (backupMode) {
		    if ((realHTTPFile != null) && realHTTPFile.exists()) {
			realHTTPFile.backup(tmpRealHTTPFile);
		    }
		}
		tmpBodyFile = tmpRealHTTPFile.getBodyFile();
		realHTTPFile = tmpRealHTTPFile;
		// create the file to check that it can be written
		new FileOutputStream(tmpBodyFile).close();
		return tmpBodyFile;
	    } catch(IOException ex) {
		continue;
	    }
	}
	System.err.println
		("bodyFile Output failed! HTTPFile = " + this);
	return null;
    }

    public String getCanonicalHostPortName() {
	return getHostPortNameSub(":", hostName, portNo);
    }
	
    private String getHostPortName() {
	return getHostPortNameSub(separatePortNo, hostName, portNo);
    }

    private String getHostPortNameSub(String separatePortNo,
					String hostName, int portNo) {
	String hostPortName;
	hostPortName =   hostName + separatePortNo
			+ Integer.toString(portNo);
	if (hostName.equals("")) {
	    hostPortName = "";
	} else {
	    switch(portNo) {
	    case -1:
		hostPortName = hostName;
		break;
	    case DefaultHTTPPortNo:
		if (protocol.equals("http")) {
		    hostPortName = hostName;
		}
		break;
	    case DefaultFTPPortNo:
		if (protocol.equals("ftp")) {
		    hostPortName = hostName;
		}
		break;
	    }
	}
	return hostPortName;
    }

    /**
     * Stored as parsed, with leading "/" and any query string.
     */
    public String getCanonicalFilePath() {
	return filePath;
    }

    /**
     * Example: "/a/b" gives "/a" and "/a" gives "", which getParent turns into the host root.
     */
    private String getParentCanonicalFilePath() {
	int i;
	i = getCanonicalFilePath().lastIndexOf("/");
	if (i >= 0) {
	    return getCanonicalFilePath().substring(0, i);
	} else {
	    return getCanonicalFilePath();
	}
    }

    public Date getBodyUpdateDate() {
	headerRead();
	return informationHeader.getBodyUpdateDate();
    }

    public String getTitle() {
	headerRead();
	return informationHeader.getTitle();
    }

    public boolean isFixed() {
	headerRead();
	return informationHeader.isFixed();
    }

    /**
     * Reads, modifies and rewrites the whole header file.
     */
    public void setFixed(boolean fixedFlag) {
	headerRead();
	informationHeader.setFixed(fixedFlag);
	headerWrite();
    }

    public boolean isBackup() {
	// Backup bodies are named with the ".===" suffix by getBackupBodyFile.
	if (getName().endsWith("===")) {
	    return true;
	} else {
	    return false;
	}
    }

    public ResponseHeader getResponseHeader()
					throws ResponseErrorException{
	if (responseHeader == null) {
	    // Fails only when a stored header file cannot be parsed.
	    if (!headerRead()) throw new ResponseErrorException();
	}
	return responseHeader;
    }

    public InformationHeader getInformationHeader() {
	if (informationHeader == null) {
	    headerRead();
	}
	return informationHeader;
    }

    public void saveHeader(ResponseHeader responseHeader,
				Information information) {
	this.responseHeader  = responseHeader;
	informationHeader = information.getInformationHeader();
	headerWrite();
    }

    /**
     * Synchronized per instance. Defaults are set first so both fields are non-null even on
     * failure. A stored header holds the response header followed by the information header, read
     * in that order from one stream. Without a stored header, an OK response is built from the
     * file name's content type and the body length. IOExceptions are printed and still return
     * true.
     */
    private synchronized boolean headerRead() {
	if (informationHeader != null) return true;
	responseHeader = new ResponseHeader(ResponseStatus.OK);
	informationHeader = new InformationHeader();
	try {
	    InputStream input = getHeaderInputStream();
	    if (input != null) {
		try {
		    responseHeader = new ResponseHeader(input);
		    informationHeader = new InformationHeader(input);
		} catch(ResponseErrorException e) {
		    return false;
		} finally {
		    input.close();
		}
	    } else {
		responseHeader = 
		    new ResponseHeader(ResponseStatus.OK, getContentType());
		responseHeader.setContentLength(getBodyLength());
	    }
	} catch(IOException e) {
	    e.printStackTrace();
	}
	return true;
    }

    /**
     * Writes the response header, then the information header only when it has data; IOExceptions
     * are dropped.
     */
    private synchronized void headerWrite() {
	try {
	    OutputStream output;
	    output = getHeaderOutputStream();
	    try {
		new Relay(responseHeader.getInputStream(), output);
		if (informationHeader.dataExist()) {
		    new Relay(informationHeader.getInputStream(), output);
		}
	    } finally {
		output.close();
	    }
	} catch(IOException e) {
	}
    }

    /**
     * One candidate location: a body file plus sibling header and backup files derived from its
     * canonical path.
     */
    private class RealHTTPFile {
	private String dataDir;
	private String protocol;
	private String hostPortName;
	private File file;

	RealHTTPFile(String dataDir, String protocol,
			    String hostPortName, String filePath) {

	    this.dataDir = dataDir;
	    this.protocol = protocol;
	    this.hostPortName = hostPortName;

	    String pathName;

	    // Layout: the root maps to the data directory itself, file URLs to their literal path, and
	    // others to dataDir/protocol[/hostPort[path]]. Example: "/cache", "http", "example.com",
	    // "/a/b.html" gives "/cache/http/example.com/a/b.html".
	    if (protocol.equals("")) {
		pathName = dataDir;
	    } else if (protocol.equals("file")) {
		pathName = filePath;
	    } else {
		// A data directory of "/" is emptied so the path does not start with "//".
		if (dataDir.equals("/")) dataDir = "";
		if (hostPortName.equals("")) {
		    pathName =   dataDir + "/" + protocol;
		} else if (filePath.equals("/")) {
		    pathName =   dataDir + "/" + protocol + "/"
				+ hostPortName;
		} else {
		    pathName =   dataDir + "/" + protocol + "/"
				+ hostPortName + filePath;
		}
	    }
	    // Paths are built with "/" and converted only on platforms using another separator.
	    if (File.separatorChar != '/') {
		this.dataDir = dataDir.replace('/', File.separatorChar);
		pathName = pathName.replace('/', File.separatorChar);
	    }
	    file = new File(pathName);
	}

	File getBodyFile() {
	    return file;
	}

	File getHeaderFile() {
	    return new File(getPath() + ".header");
	}

	File getBackupBodyFile() {
	    return new File(getPath() + ".===");
	}

	File getBackupHeaderFile() {
	    return new File(getPath() + ".===.header");
	}

	String getDataDir() {
	    return dataDir;
	}

	/**
	 * Canonical when possible; falls back to the raw path on IOException.
	 */
	String getPath() {
	    try {
		return file.getCanonicalPath();
	    } catch(IOException e) {
	        return file.getPath();
	    }
	}

	long length() {
	    long length;
	    length = 0;
	    if (file.exists()) {
		length += file.length();
	    }
	    File headerFile;
	    headerFile = getHeaderFile();
	    if (headerFile.exists()) {
		length += headerFile.length();
	    }
	    return length;
	}

	/**
	 * Refuses when the canonical path is no longer than the data directory string, so the data
	 * directory itself is not removed. Bodies are deleted as files, directories recursively, and a
	 * plain-file header is removed as well.
	 */
	void delete() {
	    String canonicalPath;
	    canonicalPath = "";
	    try {
		canonicalPath = getCanonicalPath();
	    } catch(IOException e) {
		return;
	    }
	    if (canonicalPath.length() <= getDataDir().length()) {
		return;
	    }
	    File headerFile = getHeaderFile();
	    if (isFile()) {
		if (file.exists()) {
		    file.delete();
		}
	    } else {
		deleteDirectory(canonicalPath);
	    }
	    if (headerFile.exists() && headerFile.isFile()) {
		headerFile.delete();
	    }
	}

	private boolean deleteDirectory(String dirString) {
	    File dirFile = new File(dirString);
	    return deleteDirectory(dirFile);
	}

	/**
	 * Depth-first: contents go first, since File.delete removes only empty directories; the result
	 * reports only the outer directory.
	 */
	private boolean deleteDirectory(File dir) {
	    String[] list = dir.list();
	    File f;
	    for (int i = 0; i < list.length; i++) {
		f = new File(dir, list[i]);
		if (f.isDirectory()) {
		    deleteDirectory(f);
		} else {
		    f.delete();
		}
	    }
	    return dir.delete();
	}

	/**
	 * Called on the current copy with the target candidate: existing backups are removed, then
	 * body and header are renamed to the target's backup names. Directories are left alone.
	 */
	void backup(RealHTTPFile backupFile) {
	    if (file.isDirectory()) return;
	    File tmpBackupBodyFile;
	    tmpBackupBodyFile = backupFile.getBackupBodyFile();
	    if (tmpBackupBodyFile.exists()) {
		tmpBackupBodyFile.delete();
	    }
	    file.renameTo(tmpBackupBodyFile);
	    File tmpBackupHeaderFile;
	    tmpBackupHeaderFile = backupFile.getBackupHeaderFile();
	    if (tmpBackupHeaderFile.exists()) {
		tmpBackupHeaderFile.delete();
	    }
	    getHeaderFile().renameTo(tmpBackupHeaderFile);
	}

	boolean exists() {
	    // A header alone is enough, so a header-only entry counts as existing.
	    return (file.exists() || getHeaderFile().exists());
	}

	boolean canRead() {
	    return file.canRead();
	}

	boolean canWrite() {
	    return file.canWrite();
	}

	boolean isFile() {
	    // A missing body counts as a file and not a directory, so an entry not yet stored is
	    // treated as a file.
	    if (file.exists()) {
		return file.isFile();
	    } else {
		return true;
	    }
	}
	
	boolean isDirectory() {
	    if (file.exists()) {
		return file.isDirectory();
	    } else {
		return false;
	    }
	}

	boolean mkdir() {
	    // An existing file or header-only entry is deleted so a directory can take its place.
	    if (exists()) {
		if (isDirectory()) {
		    return false;
		} else {
		    delete();
		    return file.mkdir();
		}
	    } else {
		return file.mkdir();
	    }
	}
	
	boolean mkdirs() {
	    return file.mkdirs();
	}

	String getName() {
	    return file.getName();
	}
	
	String getParent() {
	    return file.getParent();
	}
	
	boolean isAbsolute() {
	    return file.isAbsolute();
	}
	
	String getCanonicalPath() throws IOException {
	    return file.getCanonicalPath();
	}

	long lastModified() {
	    if (file.exists()) {
		return file.lastModified();
	    } else {
		return 0;
	    }
	}

	ContentType getContentType() {
	    return ContentType.getInstanceByFile(getName());
	}

	/**
	 * Lists entry names with ".header" stripped and merged in a Hashtable, so a body and its
	 * header give one name. Example: ["a", "a.header", "b"] gives {"a", "b"}. A bare ".header" is
	 * skipped; a missing or unreadable directory gives no names, and order follows the Hashtable.
	 */
	Enumeration elements() {
	    String[] fList;
	    Hashtable h = new Hashtable();
	    int nameLength;
	    int i;
	    if (   file.exists() && file.canRead()
		&& file.isDirectory()) {
		for (   fList = file.list(), i = 0;
		        i < fList.length;
			i++                        ) {
		    if (fList[i].endsWith(".header")) {
			nameLength =   fList[i].length()
					- ".header".length();
			if (nameLength == 0) continue;
			h.put(fList[i].substring(0, nameLength), "");
		    } else {
			h.put(fList[i], "");
		    }
		}
	    }
	    return h.keys();
	}

	/**
	 * After deleting this entry, removes the now empty directories upward, one level per recursive
	 * call of deleteParentDirectory.
	 */
	void deleteParent() {
	    File dirFile;
	    dirFile = new File(getParent());
	    delete();
	    if (dirFile.list().length == 0) {
		deleteParentDirectory(dirFile);
	    }
	}
	
	private void deleteParentDirectory(File f) {
	    File dirFile;
	    dirFile = new File(f.getParent());
	    f.delete();
	    if (dirFile.list().length == 0) {
		deleteParentDirectory(dirFile);
	    }
	}

    }

}
