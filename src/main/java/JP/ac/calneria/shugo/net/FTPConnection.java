package JP.ac.calneria.shugo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/** ひとつのＦＴＰ接続を管理するもの
 * FTP接続を行い結果を返す（文字列を返すことが多い）が、バイト配列のデータは返さない
 * ファイルの転送のために各種のコールバックをパラメータとして受け取る
 */
public class FTPConnection {
	
	public static boolean socketGetLocalAddressHasBug = System.getProperty("os.arch").equals("x86") && !System.getProperty("os.name").startsWith("Win");
	protected static final byte[] CRLF = {0x0d, 0x0a}; // キャリッジリターン＋ラインフィード
	protected static final String lineSeparator = System.getProperty("line.separator");
	protected static final byte[] lineSeparatorByteArray = lineSeparator.getBytes();
	/** コンストラクタ
	 * 
	 * @param host ホスト名
	 * @param port ポート番号
	 * @throws FTPException FTPにおける例外
	 * @throws UnknownHostException ホスト名が不明な例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(String host, int port) throws FTPException, UnknownHostException, IOException {
		this.socket = new Socket(host, port);
		InputStreamReader ir = new InputStreamReader(socket.getInputStream());
		this.sockIn = new BufferedReader(ir);
		this.sockOut = socket.getOutputStream();
		try {
			checkResponse();
		} catch(FTPException e) {
			socket.close();
			throw e;
		}
	}

	/** コンストラクタ
	 * 
	 * @param host ホスト名
	 * @throws FTPException FTPプロトコルにおける例外
	 * @throws UnknownHostException ホスト名が特定できない例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(String host) throws FTPException, UnknownHostException, IOException {
		this(host, 21);
	}

	/** コンストラクタ
	 * 
	 * @param host ホスト名
	 * @param user ユーザー名
	 * @param password パスワード
	 * @throws FTPException FTPプロトコルにおける例外
	 * @throws UnknownHostException ホスト名が特定できない例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(String host, String user, String password) throws FTPException, UnknownHostException, IOException {
		this(host);
		try {
			login(user, password);
		} catch(FTPException e) {
			close();
			throw e;
		}
	}

	/** コンストラクタ
	 * 
	 * @param addr ホスト名のアドレス
	 * @param port ポート番号
	 * @throws FTPException FTPプロトコルにおける例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(InetAddress addr, int port) throws FTPException, IOException {
		this.socket = new Socket(addr, port);
		InputStreamReader ir = new InputStreamReader(socket.getInputStream());
		this.sockIn = new BufferedReader(ir);
		this.sockOut = socket.getOutputStream();
		try {
			checkResponse();
		} catch(FTPException e) {
			socket.close();
			throw e;
		}
	}

	/** コンストラクタ
	 * 
	 * @param addr ホスト名のアドレス
	 * @throws FTPException FTPプロトコルにおける例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(InetAddress addr) throws FTPException, IOException {
		this(addr, 21);
	}


	/** コンストラクタ
	 * 
	 * @param addr ホスト名のアドレス
	 * @param user ユーザー名
	 * @param password パスワード
	 * @throws FTPException FTPプロトコルにおける例外
	 * @throws IOException 入出力エラー例外
	 */
	public FTPConnection(InetAddress addr, String user, String password) throws FTPException, IOException {
		this(addr);
		try {
			login(user, password);
		} catch(FTPException e) {
			close();
			throw e;
		}
	}

	/** 接続IPアドレスの取得
	 * 
	 * @param sock ソケット
	 * @return  IPアドレス 
	 */
	protected String getLocalAddress(Socket sock) {
		InetAddress addr = sock.getLocalAddress();
		if(socketGetLocalAddressHasBug) {
			// オブジェクト内のアドレスは反転
			byte[] addrBytes = addr.getAddress();
			StringBuffer buff = new StringBuffer();
			for(int i = addrBytes.length - 1; i >= 0; i--) {
				int n = addrBytes[i];
				if(n < 0) n += 256;
				if (i != addrBytes.length - 1)
					buff.append(',');
				buff.append(String.valueOf(n));
			}
			return new String(buff);
		} else {
			return addr.getHostAddress().replace('.', ',');
		}
	}
	
	
	/**
	 * パッシブモードセットするメソッド
	 * @param passive はパッシブモード
	 */
	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	/**
	 * パッシブモード使用のチェック
	 * @return passive はパッシブモード
	 */
	public boolean isPassive() {
		return passive;
	}
	
	/**
	 * ログの出力先の設定
	 * @param out ログの出力先となるアウトプットストリーム
	 */
	public void setLogOutputStream(OutputStream out) {
		logOut = out;
	}

	
	
	/**
	 * ソケットの切断
	 * @throws IOException
	 */
	public void close() throws IOException {
		synchronized(socket) {
			socket.close();
		}
	}

	/**
	 * レスポンスの取得
	 * @return レスポンス
	 * @throws IOException
	 */
	protected String getLines() throws IOException {
		synchronized(socket) {
			String line = sockIn.readLine();
			if(line == null) throw new IOException("FTP connection closed");
			logOut.write(line.getBytes());
			logOut.write(lineSeparatorByteArray);
			StringBuffer buff = new StringBuffer(line);
			if(line.length() > 3 && line.charAt(3) == '-') {
				String response = line.substring(0, 3);
				do {
					line = sockIn.readLine();
					if(line == null) throw new IOException("FTP connection closed");
					buff.append(lineSeparator).append(line);
				} while(!(line.length() > 3 && line.substring(0, 3).equals(response) && line.charAt(3) != '-'));
			}
			buff.append(lineSeparator);
			return new String(buff);
		}
	}

	/**
	 * レスポンスのチェック
	 * @return String レスポンス
	 * @throws FTPException
	 * @throws IOException
	 */
	protected String getResponse() throws FTPException, IOException {
		String line = getLines();
		char c = line.charAt(0);
		if(c == '1' || c == '2' || c == '3') 
			return line;
		else
			throw new FTPException(line);
	}

	/**
	 * レスポンスのチェック
	 * @throws FTPException
	 * @throws IOException
	 */
	protected void checkResponse() throws FTPException, IOException {
		String response = getLines();
		if(response.charAt(0) != '2')
			throw new FTPException(response);
	}

	/**
	 * FTPコマンドの送信
	 * @param cmd FTPコマンド
	 * @return response レスポンス
	 * @throws FTPException
	 * @throws IOException
	 */
	public String sendCommand(String cmd) throws FTPException, IOException {
		synchronized(socket) {
			sockOut.write(cmd.getBytes());
			sockOut.write(CRLF);
			logOut.write(cmd.getBytes());
			logOut.write(lineSeparatorByteArray);
			return getResponse();
		}
	}

	/**
	 * FTPコマンドを送信し、応答を確認する
	 * @param cmd FTPコマンド
	 * @throws FTPException
	 * @throws IOException
	 */
	public void voidCommand(String cmd) throws FTPException, IOException {
		synchronized(socket) {
			sockOut.write(cmd.getBytes());
			sockOut.write(CRLF);
			logOut.write(cmd.getBytes());
			logOut.write(lineSeparatorByteArray);
			checkResponse();
		}
	}

	/**
	 * ポートコマンドの送信
	 * @param host ホストアドレス
	 * @param port ポート番号
	 * @throws FTPException
	 * @throws IOException
	 */
	protected void sendPort(String host, int port) throws FTPException, IOException {
		StringBuffer buff = new StringBuffer("PORT ");
		Vector parts = new Vector();
		parts.addElement(host);
		parts.addElement(String.valueOf(port / 256));
		parts.addElement(String.valueOf(port % 256));
		Enumeration enu = parts.elements();
		if(enu.hasMoreElements()) buff.append((String)(enu.nextElement()));
		while(enu.hasMoreElements()) {
			buff.append(",");
			buff.append((String)(enu.nextElement()));
		}
		String cmd = new String(buff);
		voidCommand(cmd); // このメソッドがすでに例外を発生させる
	}

	/**
	 * データ接続用のポートの作成
	 * @return  待ち受け用のサーバーソケット
	 * @throws FTPException
	 * @throws IOException
	 */
	protected ServerSocket makePort() throws FTPException, IOException {
		ServerSocket sock = new ServerSocket(0); 
		String host = getLocalAddress(socket);
		sendPort(host, sock.getLocalPort());
		return sock;
	}

	class PortInfo {
		public PortInfo(String host, int port) {
			this.host = host;
			this.port = port;
		}
		public String host;
		public int port;
	}

	/**
	 * 227応答の解析
	 * @param response 帰ってきた文字列
	 * @return PortInfo ホストとポート番号
	 * @throws FTPException
	 */
	protected PortInfo parse227(String response) throws FTPException {
		if((response.length() < 3) || !response.substring(0, 3).equals("227")) {
			throw new FTPException(response);
		}
		// host, ports
		int portBegin = response.indexOf("(") + 1;
		int portEnd = response.indexOf(")");
		if((portBegin == -1) || (portEnd == -1)) {
			throw new FTPException(response);
		}
		String portStr = response.substring(portBegin, portEnd);
		int portBLast = portStr.lastIndexOf(",");
		if(portBLast == -1) {
			throw new FTPException(response);
		}
		int p2 = Integer.parseInt(portStr.substring(portBLast + 1));
		int portALast = portStr.substring(0, portBLast).lastIndexOf(",");
		if(portALast == -1) {
			throw new FTPException(response);
		}
		int p1 = Integer.parseInt(portStr.substring(portALast + 1, portBLast));
		String host = portStr.substring(0, portALast).replace(',', '.');
		int port = (p1 << 8) + p2;
		return new PortInfo(host, port);
	}

	/**
	 * 転送コマンドの送信
	 * @param cmd ＦＴＰコマンド
	 * @return ソケット
	 * @throws FTPException
	 * @throws IOException
	 */
	public Socket transferCommand(String cmd) throws FTPException, IOException {
		String response;
		Socket trans;
		if(passive) {
			synchronized(socket) {
				// パッシブモードで接続
				PortInfo pi = parse227(sendCommand("PASV"));
				trans = new Socket(pi.host, pi.port);
				try {
					response = sendCommand(cmd);
				} catch(FTPException e) {
					trans.close();
					throw e;
				}
			}
			if(response.charAt(0) != '1') {
				trans.close();
				throw new FTPException(response);
			}
		} else {
			ServerSocket serv;
			synchronized(socket) {
				serv = makePort();
				try {
					response = sendCommand(cmd);
				} catch(FTPException e) {
					serv.close();
					throw e;
				}
			}
			if(response.charAt(0) != '1') {
				serv.close();
				throw new FTPException(response);
			}
			trans = serv.accept();
			serv.close();
		}
		return trans;
	}

	/**
	 * 再送コマンドのチェック
	 * @param offset 位置
	 * @throws FTPException
	 * @throws IOException
	 */
	public void restart(long offset) throws FTPException, IOException {
		String response = sendCommand("REST " + offset);
		if((response.length() < 3) || !response.substring(0, 3).equals("350")) {
			throw new FTPException(response);
		}
	}

	/**
	 * 再送
	 * @param cmd ＦＴＰコマンド
	 * @param offset 再開位置
	 * @return データ転送用のソケット
	 * @throws FTPException
	 * @throws IOException
	 */
	public Socket resumeTransfer(String cmd, long offset) throws FTPException, IOException {
		String response;
		Socket trans;
		if(passive) {
			synchronized(socket) {
				// パッシブモードで接続
				PortInfo pi = parse227(sendCommand("PASV"));
				trans = new Socket(pi.host, pi.port);
				try {
					restart(offset);
					response = sendCommand(cmd);
				} catch(FTPException e) {
					trans.close();
					throw e;
				}
			}
			if(response.charAt(0) != '1') {
				trans.close();
				throw new FTPException(response);
			}
		} else {
			ServerSocket serv;
			synchronized(socket) {
				serv = makePort();
				try {
					restart(offset);
					response = sendCommand(cmd);
				} catch(FTPException e) {
					serv.close();
					throw e;
				}
			}
			if(response.charAt(0) != '1') {
				serv.close();
				throw new FTPException(response);
			}
			trans = serv.accept();
			serv.close();
		}
		return trans;
	}

	/** バイナリ読み出し
	 * @param cmd FTPのコマンド文字列
	 * @param blockSize ブロックサイズ
	 * @param callBack 処理を行うコールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void retrieveBinary(String cmd, int blockSize, ByteArrayCallback callBack) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			InputStream in = trans.getInputStream();
			int len;
			while ((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									callBack.call(chunk);
								} else
									callBack.call(bytes);

				
			}
		} finally {
			trans.close();
			checkResponse();
		}
	}
	
	/** 再送用バイナリ読み出し
	 * @param cmd FTPのコマンド文字列
	 * @param blockSize ブロックサイズ
	 * @param offset 再開位置
	 * @param callBack 処理を行うコールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void resumeRetrieveBinary(String cmd, int blockSize, long offset, ByteArrayCallback callBack) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = resumeTransfer(cmd, offset);
		try {
			InputStream in = trans.getInputStream();
			int len;
			while ((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									callBack.call(chunk);
								} else
									callBack.call(bytes);

				
			}
		} finally {
			trans.close();
			checkResponse();
		}
	}
	
	
	
	/**
	 * テキスト読み込み
	 * @param cmd ＦＴＰコマンド
	 * @param callBack　文字列コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void retrieveLines(String cmd, StringCallback callBack) throws FTPException, IOException {
		voidCommand("TYPE A"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			InputStreamReader ir = new InputStreamReader(trans.getInputStream());
			BufferedReader br = new BufferedReader(ir);
			String line;
			while((line = br.readLine()) != null) {
				callBack.call(line);
			}
		} finally {
			trans.close();
			checkResponse();
		}
	}

	/**
	 *　storeBinary. 
	 * @param cmd ＦＴＰコマンド
	 * @param in インプットストリーム
	 * @param blockSize　ブロックサイズ
	 * @throws FTPException
	 * @throws IOException
	 */
	public void storeBinary(String cmd, InputStream in, int blockSize) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			OutputStream out = trans.getOutputStream();
			int len;
			while((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									out.write(chunk);
								} else
									out.write(bytes);

							}
		} finally {
			trans.close();
			checkResponse();
		}
	}
	
	/**
	 * storeBinary.
	 * @param cmd　ＦＴＰコマンド
	 * @param in インプットストリーム
	 * @param blockSize ブロックサイズ
	 * @param callBack コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void storeBinary(String cmd, InputStream in, int blockSize, ByteArrayCallback callBack) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			OutputStream out = trans.getOutputStream();
			int len;
			while((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									out.write(chunk);
									callBack.call(chunk);
								} else {
									out.write(bytes);
									callBack.call(bytes);
								}
							}
		} finally {
			trans.close();
			checkResponse();
		}
	}

	/** バイナリストア
	 * StoreBinary.
	 * @param cmd ＦＴＰコマンド
	 * @param in インプットストリーム
	 * @param blockSize ブロックサイズ
	 * @param offset 再開位置
	 * @throws FTPException
	 * @throws IOException
	 */
	public void resumeStoreBinary(String cmd, InputStream in, int blockSize, long offset) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = resumeTransfer(cmd, offset);
		try {
			OutputStream out = trans.getOutputStream();
			int len;
			while((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									out.write(chunk);
								} else
									out.write(bytes);

							}
		} finally {
			trans.close();
			checkResponse();
		}
	}
	
	/**
	 * StoreBinary.
	 * @param cmd　FTPコマンド
	 * @param in インプットストリーム
	 * @param blockSize ブロックサイズ
	 * @param offset 再開位置
	 * @param callBack コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void storeBinary(String cmd, InputStream in, int blockSize, long offset, ByteArrayCallback callBack) throws FTPException, IOException {
		byte[] bytes = new byte[blockSize];
		voidCommand("TYPE I"); // タイプ設定
		Socket trans = resumeTransfer(cmd, offset);
		try {
			OutputStream out = trans.getOutputStream();
			int len;
			while((len = in.read(bytes)) > 0) {
								if (len < blockSize) {
									byte[] chunk = new byte[len];
									System.arraycopy(bytes, 0, chunk, 0, len);
									out.write(chunk);
									callBack.call(chunk);
								} else {
									out.write(bytes);
									callBack.call(bytes);
								}
							}
		} finally {
			trans.close();
			checkResponse();
		}
	}

	/**
	 * テキストの保存
	 * @param cmd ＦＴＰコマンド
	 * @param rd Reader
	 * @throws FTPException
	 * @throws IOException
	 */
	public void storeLines(String cmd, Reader rd) throws FTPException, IOException {
		voidCommand("TYPE A"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			OutputStream out = trans.getOutputStream();
			BufferedReader br = new BufferedReader(rd);
			String line;
			while((line = br.readLine()) != null) {
				out.write(line.getBytes());
				out.write(CRLF);
			}
		} finally {
			trans.close();
			checkResponse();
		}
	}

	/**
	 * テキスト格納
	 * @param cmd ＦＴＰコマンド
	 * @param rd Reader
	 * @param callBack コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void storeLines(String cmd, Reader rd, StringCallback callBack) throws FTPException, IOException {
		voidCommand("TYPE A"); // タイプ設定
		Socket trans = transferCommand(cmd);
		try {
			OutputStream out = trans.getOutputStream();
			BufferedReader br = new BufferedReader(rd);
			String line;
			while((line = br.readLine()) != null) {
				out.write(line.getBytes());
				out.write(CRLF);
				callBack.call(line);
			}
		} finally {
			trans.close();
			checkResponse();
		}
	}

	/**
	 * FTP 中断
	 * @throws FTPException
	 * @throws IOException
	 */
	public void abort() throws FTPException, IOException {
		byte[] bytes = "ABOR".getBytes();
		sockOut.write(bytes);
		sockOut.write(CRLF);
		logOut.write(bytes);
		logOut.write(lineSeparatorByteArray);
		String response = getLines();
		if((response.length() < 3) || !(response.substring(0, 3).equals("426") || response.substring(0, 3).equals("226"))) {
			throw new FTPException(response);
		}
	}

	/**
	 * FTP ログイン
	 * @param userName ユーザーネーム
	 * @param password パスワード
	 */
	public synchronized void login(String userName, String password) throws FTPException, IOException {
		String response = sendCommand("USER " + userName);
		if(response.charAt(0) == '3') {
			response = sendCommand("PASS " + password);
		}
		if(response.charAt(0) != '2') {
			throw new FTPException(response);
		}
	}

	/**
	 * FTP 終了
	 */
	public void quit() throws FTPException, IOException {
		voidCommand("QUIT");
	}

	/**
	 * NLSTコマンド
	 * @return ベクター（Vector）
	 * @throws FTPException
	 * @throws IOException
	 */
	public Vector nlst() throws FTPException, IOException {
		return nlst("");
	}

	/**
	 *  NLSTコマンド
	 * @param path パス
	 * @return ベクター（Vector）
	 * @throws FTPException
	 * @throws IOException
	 */
	public Vector nlst(String path) throws FTPException, IOException {
		final Vector result = new Vector();
		String cmd;
		if(path.equals("")) {
			cmd = "NLST";
		} else {
			cmd = "NLST " + path;
		}
		retrieveLines(cmd, new StringCallback() {
			public void call(String str) {
				result.addElement(str);
			}
		});
		return result;
	}

	/**
	 * LISTコマンド
	 * @param callBack コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void list(StringCallback callBack) throws FTPException, IOException {
		retrieveLines("LIST", callBack);
	}

	/**
	 *  LISTコマンド
	 * @param arg 引数
	 * @param callBack コールバック
	 * @throws FTPException
	 * @throws IOException
	 */
	public void list(String arg, StringCallback callBack) throws FTPException, IOException {
		retrieveLines("LIST " + arg, callBack);
	}

	/**
	 * 　リネームコマンド
	 * @param oldName fromのファイル名
	 * @param newName toのファイル名
	 * @throws FTPException
	 * @throws IOException
	 */
	public void renameFile(String oldName, String newName) throws FTPException, IOException {
		String response = sendCommand("RNFR " + oldName);
		if(response.charAt(0) != '3') {
			throw new FTPException(response);
		}
		voidCommand("RNTO " + newName);
	}

	/**
	 *  DELEコマンド
	 * @param fileName ファイル名
	 * @throws FTPException
	 * @throws IOException
	 */
	public void deleteFile(String fileName) throws FTPException, IOException {
		String response = sendCommand("DELE " + fileName);
		if((response.length() < 3) || !response.substring(0, 3).equals("250")) {
			throw new FTPException(response);
		}
	}

	/**
	 *  cwdコマンド
	 * @param dirName ディレクトリの名
	 * @throws FTPException
	 * @throws IOException
	 */
	public void changeDirectory(String dirName) throws FTPException, IOException {
		voidCommand("CWD " + dirName);
	}

	/**
	 *  CDUPコマンド
	 * @throws FTPException
	 * @throws IOException
	 */
	public void changeDirectoryUp() throws FTPException, IOException {
		voidCommand("CDUP");
	}

	/**
	 *  ファイルサイズの取得
	 * @param fileName ファイル名
	 * @return long　ファイルのサイズ
	 * @throws FTPException
	 * @throws IOException
	 */
	public long getFileSize(String fileName) throws FTPException, IOException {
		voidCommand("TYPE I"); // タイプ設定
		String response = sendCommand("SIZE " + fileName);
		if((response.length() < 3) || !response.substring(0, 3).equals("213")) {
			throw new FTPException(response);
		}
		return Long.parseLong(response.substring(3).trim());
	}

	/**
	 * 257応答の解析
	 * @param response 257応答の文字列
	 * @return String 引用符内のディレクトリ名
	 * @throws FTPException
	 */
	// We cannot use StreamTokenizer here.
	// What about "abc\"" ? It is "abc""" in this case.
	protected String parse257(String response) throws FTPException {
		StringBuffer buff = new StringBuffer("");
		if((response.length() < 3) || !response.substring(0, 3).equals("257")) {
			throw new FTPException(response);
		}
		if(response.length() < 5 || !response.substring(3, 5).equals(" \"")) {
			return "";
		}

		for(int i = 5; i < response.length(); i++) {
			char c = response.charAt(i);
			if(c == '"') {
				if(i <= response.length() - 1 && response.charAt(i+1) == '"') {
					i++;
				} else {
					break;
				}
			}
			buff.append(c);
		}
		return new String(buff);
	}

	/**
	 * PWDコマンドの実行
	 * @return 現在のディレクトリ
	 * @throws FTPException
	 * @throws IOException
	 */
	public String getCurrentDirectory() throws FTPException, IOException {
		return parse257(sendCommand("PWD"));
	}

	/**
	 * MKDコマンド
	 * @param dirName ディレクトリ名
	 * @return String 作成したディレクトリ
	 * @throws FTPException
	 * @throws IOException
	 */
	public String createDirectory(String dirName) throws FTPException, IOException {
		return parse257(sendCommand("MKD " + dirName));
	}

	/**
	 * RMDコマンド
	 * @param dirName ディレクトリ名
	 * @throws FTPException
	 * @throws IOException
	 */
	public void deleteDirectory(String dirName) throws FTPException, IOException {
		voidCommand("RMD " + dirName);
	}

	// Fields
	
	/**
	 * ＦＴＰコマンドを送信するためのソケット
	 */
	protected Socket socket;
	
	/**
	 * ソケットからのインプットストリーム
	 */
	protected BufferedReader sockIn;
	
	/**
	 * ソケットへのアウトプットストリーム
	 */
	protected OutputStream sockOut;
	
	/**
	 * パッシブモードか否か
	 */
	protected boolean passive = false;

	/**
	 * ログの出力先。既定では何も出力しない
	 */
	private OutputStream logOut = new OutputStream() {
		public void write(int b) {}
	};
}
