/*
 * Fetches a file or a directory listing from an FTP URL over one anonymous, passive-mode
 * connection that the constructor opens. The caller may call isDirectory, getFileSize or
 * getDirectoryList. Alternatively it may set a resume offset and call getInputStream, which sends
 * RETR and returns the read end of a pipe. start() then runs this thread, which copies the data
 * socket into the pipe, reads the closing reply, quits and closes the pipe. The connection, data
 * socket and pipe pass from the calling thread to this one, so getInputStream must be called
 * before start().
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.io.Relay;
import JP.ac.calneria.shugo.net.FTPConnection;
import JP.ac.calneria.shugo.net.FTPException;
import JP.ac.calneria.shugo.net.StringCallback;

/**
 * FTP の URL からファイルやディレクトリの一覧を取得する。<br>
 * 匿名ログイン、パッシブモードで接続する。
 * RETR は getInputStream() で送り、ファイルの中身は start() で始まるこのスレッドがパイプに書き込む。
 */
public class FtpGet extends Thread {

	private Connection ftp;
	// サーバー上のパス（%XX を戻したもの）
	private String path;
	/**
	 * REST offset; 0 means the transfer starts at the beginning of the file.
	 */
	private long skipLength = 0;
	private PipedOutputStream pipeOut;
	// RETR のデータ接続
	private Socket trans;

	/**
	 * 接続して anonymous でログインする。FTPException は IOException にして投げる。
	 */
	public FtpGet(URL url, String emailAddress) throws IOException {
		// The server gets the decoded name; for example "/pub/a%20b" becomes "/pub/a b". A '%'
		// followed by non-hex digits throws NumberFormatException out of this constructor.
		path = decode(url.getPath());
		if (path.equals("")) {
			path = "/";
		}
		// URL.getPort returns -1 when the URL names no port, so the FTP default 21 is used.
		int port = url.getPort();
		if (port == -1) {
			port = 21;
		}
		try {
			ftp = new Connection(url.getHost(), port);
			ftp.setPassive(true);
			ftp.login("anonymous", emailAddress);
		} catch (FTPException e) {
			// ftp is still null if the Connection constructor itself threw, and then there is
			// nothing to close.
			if (ftp != null) {
				ftp.close();
			}
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * CWD できればディレクトリとする。
	 */
	public boolean isDirectory() throws IOException {
		try {
			// A successful CWD also leaves the server in that directory.
			ftp.changeDirectory(path);
			return true;
		} catch (FTPException e) {
			return false;
		}
	}

	/**
	 * @return SIZE の値。得られなければ 0
	 */
	public long getFileSize() throws IOException {
		try {
			return ftp.getFileSize(path);
		} catch (FTPException e) {
			// A failed SIZE and an empty file both give 0.
			return 0;
		}
	}

	/**
	 * CWD か LIST が失敗すれば接続を切って IOException を投げる。
	 * @return ディレクトリ内の FtpFileData の Vector（LIST の結果）
	 */
	public Vector getDirectoryList() throws IOException {
		final Vector list = new Vector();
		try {
			ftp.changeDirectory(path);
			ftp.list(new StringCallback() {
				public void call(String line) {
					FtpFileData data = parseListLine(line);
					if (data != null) {
						list.addElement(data);
					}
				}
			});
		} catch (FTPException e) {
			// The connection is closed, so this FtpGet can't be used after the failure.
			ftp.close();
			throw new IOException(e.getMessage());
		}
		return list;
	}

	/**
	 * RETR を送る（setSkipLength() されていれば REST も）。失敗すれば接続を切って IOException を投げる。
	 * @return ファイルの中身。start() 後にこのスレッドが書き込む。
	 */
	public InputStream getInputStream() throws IOException {
		try {
			ftp.voidCommand("TYPE I");
			if (skipLength > 0) {
				trans = ftp.resumeTransfer("RETR " + path, skipLength);
			} else {
				trans = ftp.transferCommand("RETR " + path);
			}
		} catch (FTPException e) {
			ftp.close();
			throw new IOException(e.getMessage());
		}
		pipeOut = new PipedOutputStream();
		// The 64 KiB pipe lets this thread write ahead of the reader; a write blocks while the
		// pipe is full, so the reader must be another thread.
		return new PipedInputStream(pipeOut, 64 * 1024);
	}

	/**
	 * 転送をこの位置から始める（REST）。getInputStream() の前に呼ぶ。
	 */
	public void setSkipLength(long skipLength) {
		this.skipLength = skipLength;
	}

	/**
	 * RETR のデータをパイプに写し（getInputStream() されていれば）、FTP を終える。
	 * 終わるとパイプを閉じるので読む側はストリームの終わりを得る。
	 */
	public void run() {
		try {
			// Without getInputStream there is no transfer, and the thread only quits.
			if (trans != null) {
				new Relay(trans.getInputStream(), pipeOut);
				trans.close();
				// Closing the data socket first lets the server send the reply that ends the
				// transfer.
				ftp.checkResponse();
			}
			ftp.quit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the pipe gives the reader end of stream even when the relay failed.
			try {
				if (pipeOut != null) {
					pipeOut.close();
					trans.close();
				}
				ftp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * FTP の接続をすぐに切る。
	 */
	public void close() throws IOException {
		ftp.close();
	}

	/**
	 * 転送の終わりの応答を読めるようにした FTPConnection
	 */
	private static class Connection extends FTPConnection {
		Connection(String host, int port) throws FTPException, IOException {
			super(host, port);
		}

		public void checkResponse() throws FTPException, IOException {
			super.checkResponse();
		}
	}

	/**
	 * ls -l 形式の一行を解析する。total 行、"."、".." などは null。
	 */
	private static FtpFileData parseListLine(String line) {
		// Eight space-separated fields are skipped and the rest of the line is the name, so names
		// with spaces stay whole. For example, "-rw-r--r-- 1 u g 512 M D T a b.txt" gives name "a
		// b.txt", not a directory, size 512. A line with fewer fields returns null.
		int pos = 0;
		String type = null;
		String size = null;
		// 権限 リンク数 所有者 グループ サイズ 月 日 時刻(年) 名前
		for (int i = 0; i < 8; i++) {
			while (pos < line.length() && line.charAt(pos) == ' ') pos++;
			int start = pos;
			while (pos < line.length() && line.charAt(pos) != ' ') pos++;
			if (start == pos) return null;
			if (i == 0) type = line.substring(start, pos);
			if (i == 4) size = line.substring(start, pos);
		}
		while (pos < line.length() && line.charAt(pos) == ' ') pos++;
		String name = line.substring(pos);
		if (name.equals("") || name.equals(".") || name.equals("..")) {
			return null;
		}
		try {
			// A type field starting with 'd' marks a directory; a size that isn't a number makes
			// the line null.
			return new FtpFileData(name, type.charAt(0) == 'd', Long.parseLong(size));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * URL のパスの %XX を戻す。
	 */
	private static String decode(String str) {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '%' && i + 2 < str.length()) {
				buff.write(Integer.parseInt(str.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				// Other characters go in as platform-default bytes, and the buffer is decoded with
				// the same charset. As a result, consecutive %XX bytes of one multibyte character
				// come back as that character.
				byte[] bytes = String.valueOf(c).getBytes();
				buff.write(bytes, 0, bytes.length);
			}
		}
		return new String(buff.toByteArray());
	}
}
