/*
 * Chooses how a proxied request is answered: from the network, from the cache, or with an error
 * page. For network responses it buffers the body so it can be replayed, and on close it compares
 * the body with the cache and saves it. create runs netConnectCheck and netConnect in turn.
 * getBodyInputStream must be called before getBodyLength, isUpdate or close, because those read
 * the buffered stream that it creates. After close, later body reads come from the saved cache
 * file.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.io.WithBufferInputStream;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public abstract class NetResponse extends ResponseOut {
	protected PPSDProperties prop;
	protected PPSDRequest request;
	protected Cache cache;
	private WithBufferInputStream bodyBufferInputStream;
	private File bufferFile;
	// キャッシュを使う場合、ファイルで渡す。
	private File cacheFile;
	// ファイルアップデートのフラグ
	private boolean bodyUpdateFlag;
	private boolean bodyLengthDifferentFlag;
	
	public abstract InputStream getNetInputStream();
	
	/**
	 * If a network attempt is allowed but fails, a valid cache is served through
	 * CacheAfterNetCheck and otherwise NotConnect is returned. If no attempt is allowed, the cache
	 * is served directly or NoCacheData is returned.
	 */
	public static ResponseOut create(PPSDProperties prop, PPSDRequest request, Cache cache) {
		if (netConnectCheck(prop, request, cache)) {
			ResponseOut responseOut = netConnect(prop, request, cache);
			if (responseOut == null) {
				if (cache.isValid()) {
					return new CacheAfterNetCheck(cache);
				}
				return new NotConnect(prop, request);
			}
			return responseOut;
		}
		if (cache.isValid()) {
			return cache;
		}
		return new NoCacheData(prop, request);
	}
	
	/**
	 * FTP requests go through HTTPResponse when a proxy is set. Any construction exception, or a
	 * response that is not valid, yields null.
	 */
	private static ResponseOut netConnect(PPSDProperties prop, PPSDRequest request, Cache cache) {
		ResponseOut responseOut;
		try {
			if (request.getProtocol().equals("ftp")) {
				if (request.getProxyState().isProxySet()) {
					// プロキシ経由ならHTTPで接続する。
					responseOut = new HTTPResponse(prop, request, cache);
				}
				else {
					responseOut = new FTPResponse(prop, request, cache);
				}
			}
			else {
				responseOut = new HTTPResponse(prop, request, cache);
			}
		} catch (Exception exception) {
			return null;
		}
		if (responseOut.isValid()) return responseOut;
		return null;
	}
	
	/**
	 * The checks run in order and the first match decides: offline mode, a proxy loop to this
	 * server's own ports, no host and no proxy, and a non-user session without cache-save mode. A
	 * no-cache request then forces a connection even when a valid cache exists.
	 */
	private static boolean netConnectCheck(PPSDProperties prop, PPSDRequest request, Cache cache) {
		ProxyState proxyState = request.getProxyState();
		// オフラインモードでは、ローカルとPPSD制御のリクエスト以外は接続しない。
		if (prop.isOffLineMode()
				&& ! request.isLocalRequest()
				&& ! request.isPPSDControlRequest()) {
			return false;
		}
		// ポートループチェック
		// ローカルへのリクエストでプロキシがPPSD、PPSDNoUserSessionのポートなら接続しない。
		if (proxyState.isProxySet() && request.isLocalRequest()) {
			if (proxyState.getPortNo() == prop.getPortNo()
					|| proxyState.getPortNo() == prop.getNoUserSessionPortNo()) {
				return false;
			} 
		}
		// ホスト名がなく、プロキシもない。
		if ( request.getHostName().equals("") && !proxyState.isProxySet() ) {
			return false;
		}
		// キャッシュセーブモードでなければ、ユーザーセションからのリクエストだけ接続する。
		if (!prop.isCacheSaveMode()) {
			if (!request.isUserSession()) return false;
		}
		// キャッシュコントロール：要求がnoCacheかつ無視しない。
		if (request.isNoCache() && ! prop.isIgnoreCacheControl() ) {
			return true;
		}
		if (cache.isValid()) {
			// キャッシュあり
			// 以下の条件の場合ネットはない。
			// Offline優先
			// 永久開放
			// 最終取得から
			if ( request.isOffLinePriorityConnect() ) {
				return false;
			}
			// accessURLに登録済みなら接続しない。
			if ( PermanentObject.getAccessURL().exist(request.getInformation()) ) {
				return false;
			}
			// 再読み込み拒否期間チェックのためのtime
			// 時間間隔チェック
			Date currentDate = request.getCurrentDate();
			Date userAccessDate = request.getUserAccessDate();
			Date bodyUpdateDate = request.getBodyUpdateDate();
			
			// The refusal term is in hours. With a term of 2 the limit is 7,200,000 ms, so an
			// access 1 hour ago (3,600,000 ms) does not trigger a connection.
			if (userAccessDate != null) {
				if(currentDate.getTime() - userAccessDate.getTime() 
						< prop.getRereadRefusalTerm() * 60 * 60 * 1000 ) {
					return false;
				}
			}
			if (bodyUpdateDate != null) {
				if (currentDate.getTime() - bodyUpdateDate.getTime() 
						< prop.getRereadRefusalTerm() * 60 * 60 * 1000 ) {
					return false;
				}
			}
		}
		return true;
	}
	
	public NetResponse(PPSDProperties prop, PPSDRequest request, Cache cache) {
		this.prop = prop;
		this.request = request;
		this.cache = cache;
		// キャッシュの取得保存は、全て閉じる時にする。
	}

	/**
	 * On the first call the network stream is wrapped in a buffer, kept in memory or in a numbered
	 * temporary file. If the temporary file cannot be made, memory is used. Later calls reset the
	 * buffer so the body replays from its first byte.
	 */
	public synchronized InputStream getBodyInputStream() throws IOException {
		if (bodyBufferInputStream == null) {
			InputStream bodyInputStream = getNetInputStream();
			if (prop.isTmpBufferMemoryMode()) {
				bodyBufferInputStream = new WithBufferInputStream(bodyInputStream);
			}
			else {
				try {
					bufferFile = makeTemporalyFile(prop.getTmpDir());
					bodyBufferInputStream = new WithBufferInputStream(bodyInputStream, bufferFile);
				} catch (IOException e) {
					bodyBufferInputStream = new WithBufferInputStream(bodyInputStream);
				}
			}
		} else {
			if (cacheFile != null) return new FileInputStream(cacheFile);
			bodyBufferInputStream.reset();
		}
		return bodyBufferInputStream;
	}
	
	/**
	 * Shared by all instances; makeTemporalyFile is static synchronized, so each increment yields
	 * a distinct name (1, 2, 3...) within the process.
	 */
	static int bufferFileNo = 0;   // bufferFile名の連番。
	
	private static synchronized File makeTemporalyFile(File output) throws IOException {
		// 一時ファイル名は連番でつける。
		if (!output.exists()) output.mkdirs();
		return new File(output, String.valueOf(++bufferFileNo));
	}
	
	/**
	 * Control requests are never cached. For other requests the cache is only written for GET or
	 * POST with status OK, or with a redirect whose Location does not start with the request URL.
	 */
	public void close() throws IOException {
		// 必要ならばヘッダーとボディをキャッシュに保存し、一時ファイルを消す。
		if (request.isPPSDControlRequest()) {
			bufferFileDelete();
			return;
		}
		Information information = request.getInformation();
		String method = request.getMethod();
		// A reader of the same cache file waits until body and header are both written.
		synchronized (request.getHTTPFile()) {
			if (method.equalsIgnoreCase("GET")
					|| method.equalsIgnoreCase("POST")) {
				if ( getStatusCode() == ResponseStatus.OK
						|| (getStatusCode() == ResponseStatus.MOVEDPERMANENT 
								&& !getLocation().startsWith(request.getURLString()))
						|| (getStatusCode() == ResponseStatus.MOVEDTMP  
								&& !getLocation().startsWith(request.getURLString()))
						) {
					// 300系への転送は、Header内にLocationを必要とするので
					// 尚且つ、そこに飛んでいるのなら除外する。
					if (isUpdate()) {
						// 前のデータと異なっているならば、更新する。
						// 同じURLがキャッシュにない場合、
						// isValid() = falseで異なっているとなる。
						if (bodyUpdateFlag) {
							information.bodyUpdateAccess(getBodyLength());
						
							// ボディが変化しているなら、ここで保存する。
							if (prop.isCacheSaveMode()) {
								saveBody();
								saveHeader(getResponseHeader());
							}					
						} else {
							// ボディのアップデートはない。ヘッダだけ保存する。
							if (prop.isCacheSaveMode()) saveHeader(getResponseHeader());
						}
					} else {
						// アップデートなし。
						// ユーザーセションならキャッシュのヘッダーを保存する。
						if (request.isUserSession()) saveHeader(cache.getResponseHeader());
					}
				}
			}
		}
		
		// Later getBodyInputStream calls read this saved file because the temporary buffer file is
		// deleted on the next line.
		cacheFile = request.getHTTPFile().getBodyFile();
		bufferFileDelete();
	}
	
	private void saveHeader(ResponseHeader responseHeader ) throws IOException {
		request.getHTTPFile().saveHeader(responseHeader, request.getInformation());
	}
	
	/**
	 * First tries to move the temporary buffer file into place as the body file. If that returns
	 * null, the body is copied from the replayed buffer, and backup is turned off for that copy.
	 */
	private void saveBody() throws IOException {
		boolean backupFlag = prop.isBackupMode();
		if (bufferFile != null) {
			File bodyFile = request.getHTTPFile().bodyRenameOutput(bufferFile, backupFlag);
			// BufferFileの資源の活用ができた．
			if (bodyFile != null) return;
			// BufferFileの資源の活用ができなかった。
			backupFlag = false;
		}
		InputStream bisIn = new BufferedInputStream(getBodyInputStream());
		OutputStream bodyOut = request.getHTTPFile().getBodyOutputStream(backupFlag);
		try {
			new Relay(bisIn, bodyOut);
		} finally {
			bodyOut.close();
		}
	}
	
	protected void finalize() {
		bufferFileDelete();
	}
	
	private void bufferFileDelete() {
		if (bufferFile != null && bufferFile.exists()) bufferFile.delete();
	}
	
	/**
	 * Checks are ordered from cheapest to costliest, and the first difference ends the search. A
	 * missing cache, a different body length or differing body bytes set bodyUpdateFlag. A header
	 * that differs only triggers a header save.
	 */
	private boolean isUpdate() {
		// ボディファイルサイズ、ボディInputStream、ヘッダーファイルサイズ
		// ヘッダーInputStreamの順に、検索してCacheデータと異なる場所を見つけたその時点でアップデートする。
		if (! cache.isValid()) {
			bodyLengthDifferentFlag = true;
			bodyUpdateFlag = true;
			return true;
		}
		
		// ボディサイズの比較
		long bodyLength = getBodyLength();
		if (bodyLength != cache.getBodyLength()) {
			bodyLengthDifferentFlag = true;
			bodyUpdateFlag = true;
			return true;
		}
		try {
			// ボディの内容の比較
			BufferedInputStream thisIn = new BufferedInputStream(getBodyInputStream());
			BufferedInputStream cacheIn = new BufferedInputStream(cache.getBodyInputStream());
			for (int i = 0; i < bodyLength; i++) {
				if (thisIn.read() != cacheIn.read()) {
					thisIn.close();
					cacheIn.close();
					bodyUpdateFlag = true;
					return true;
				}
			}
			thisIn.close();
			cacheIn.close();
		} catch (IOException e) {
			// A read failure during the comparison is treated as a changed body, so the body is
			// saved again.
			bodyUpdateFlag = true;
			return true;
		}
		
		// ヘッダーサイズの比較
		int headerLength = getHeaderLength();
		if (headerLength != cache.getHeaderLength()) return true;
		
		try {
			// ヘッダーの内容の比較
			BufferedInputStream thisIn = new BufferedInputStream(getHeaderInputStream());
			BufferedInputStream cacheIn = new BufferedInputStream(cache.getHeaderInputStream());
			for (int i = 0; i < headerLength; i++) {
				if (thisIn.read() != cacheIn.read()) return true;
			}
		} catch (IOException e) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns 0 and prints the request line if getBodyInputStream has not yet created the buffer.
	 */
	public synchronized long getBodyLength() {
		if (bodyBufferInputStream == null) {
			System.err.println("bodyBufferInputStream == null RequestLine: " + request.getRequestLine());
			return 0;
		}
		return bodyBufferInputStream.size();
	}
	
	private ContentType getCacheContentType() {
		if (cache.isValid()) 
			return cache.getContentType();
		return null;
	}
	
	/**
	 * Requires a valid cache, since getCacheContentType returns null otherwise.
	 */
	public boolean isCacheContentTypeText() {
		return getCacheContentType().isText();
	}

}
