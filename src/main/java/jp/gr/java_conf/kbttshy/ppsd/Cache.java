/*
 * Presents a cached file as a response. The constructor checks the cache file, reads its stored
 * header or builds a redirect for a directory, and sets validFlg; getBodyInputStream then serves
 * the stored body. isValid decides whether the cached copy may be used instead of the network, and
 * close writes the header back for ordinary user requests.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

/**
	キャッシュデータ． ResponseOut に適合させるクラス
	属性は ResponseOut と同じ構造
 */
public class Cache extends ResponseOut {
	
  private PPSDProperties prop;

  private PPSDRequest request;
  
  private HTTPFile httpFile;

  private ResponseHeader responseHeader;

  private boolean validFlg;
  
  public Cache(PPSDProperties prop, PPSDRequest request) {

    this.prop = prop;
    this.request = request;

    httpFile = request.getHTTPFile();

    validFlg = false;
    
    // NetResponse.close() saves body and header under the same lock.
    synchronized (httpFile) {
      // A missing or unreadable file leaves validFlg false and responseHeader null.
      if ( ( !httpFile.exists() ) || ( !httpFile.canRead() ) ) return;

      if ( httpFile.isDirectory() ) {
        // Cache ファイルが Directory であった場合は便宜上 出力を "301 Moved Permanently" にリダイレクトしておこう。
        // このレスポンスはすり込みデータ(推定データだが)となる。
        String requestURLString = request.getURLString();
        // A directory requested with a trailing slash has no cached answer and stays invalid.
        // Without the slash it becomes a redirect, so a request for .../dir gets Location
        // .../dir/.
        if ( requestURLString.endsWith("/") ) return;
        validFlg = true;
        responseHeader = new ResponseHeader(ResponseStatus.MOVEDPERMANENT);
        setLocation(request.getURLString() + "/");
        return;
      }

      validFlg = true;
      try {
        // A header that cannot be parsed makes the cache invalid even though the file exists.
        responseHeader = httpFile.getResponseHeader();
      }catch (ResponseErrorException e) {
        validFlg = false;
      }
    }

  }
  
  /**
   * Copies field references, so the copy shares the same request, file and header objects.
   */
  public Cache (Cache cache) {
    this.prop = cache.prop;
    this.request = cache.request;
    this.httpFile = cache.httpFile;
    this.responseHeader = cache.responseHeader;
    this.validFlg = cache.validFlg;
  }

  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }

  public InputStream getBodyInputStream() {

    InputStream is;

    try {

      // A directory has no stored body, so a fixed 301 page matches the synthesized header; any
      // IOException yields an empty stream.
      if ( httpFile.isDirectory() ) {
        // ダミー文字列
        StringBuffer s = new StringBuffer("");
        s.append("<HTML><HEAD>\r\n");
        s.append("<TITLE>301 Moved Permanently</TITLE>\r\n");
        s.append("</HEAD><BODY><BR>");
        s.append("<H1>301 Moved Permanently</H1>");
        s.append("</BODY></HTML>\r\n");

        is = new ByteArrayInputStream(new String(s).getBytes());
      } else {
        synchronized (httpFile) {
          is = httpFile.getBodyInputStream();
        }
      }
    } catch (IOException e) {
      is = new NullInputStream();
    }

    return is;
  }
	
	/**
	 * このキャッシュデータが有効であるか否か
	 */
	public boolean isValid() {
		
		// ProxyServer としての動作
		if ( validFlg && ! prop.isOffLineMode() ) {
			// キャッシュデータとして受信が成功してはいるが、そのデータ長が違うものに関しては
			// NetworkData を優先する状態とする
			if ( getContentLength() == 0 ) {
				// HTTPRequest として、contentLength が 0のとき。
				// つまり、リクエストのみのとき
				return true;
			} else if ( getContentLength() != getBodyLength() ) {
				// Online, a cached body whose length differs from the declared Content-Length is
				// treated as incomplete, so 1000 declared but 600 stored returns false. A declared
				// length of 0 accepts the cache without comparing.
				return false;
			}
		}
		
    // OffLineMode の場合はこのメソッドは validFlg のみを返す

		return validFlg;
  }
  
  public void close() throws IOException {
  	getInputStream().close();
    
    // PPSDControlRequest の場合、正規のリクエストを上書きすることになってしまうのを回避する ProxyCacheGC
    
    if ( ! request.isPPSDControlRequest() && request.isUserSession() ) {
      // Only user-session requests that are not control requests rewrite the stored header,
      // together with the request's information.
      request.getHTTPFile().saveHeader(getResponseHeader(), request.getInformation());
    }

  }

  public long getBodyLength() {
    return httpFile.getBodyLength();
  }
  
  public URLList getURLList() {
    // UserSession に保存するほどのものでもない気がする
    return null;
  }
}
