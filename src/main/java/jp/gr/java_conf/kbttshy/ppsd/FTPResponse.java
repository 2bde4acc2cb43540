/*
 * Fetches an FTP resource and exposes it as a network response, doing all the work in the
 * constructor. A directory URL without a trailing slash becomes a 301 to the slashed URL. A
 * slashed URL yields a generated HTML directory listing. A file yields a stream, resumed from the
 * partial cache file when possible. Streams are set up before ftpGet.start() is called, and any
 * IOException leaves the response invalid with whatever fields had already been set.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.FtpFileData;
import jp.gr.java_conf.kbttshy.net.FtpGet;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

/**
	ＦＴＰリクエストの結果のレスポンス
 */
public class FTPResponse extends NetResponse {

	private ResponseHeader responseHeader;
	
	private boolean validFlg;

	private InputStream bodyInputStream;

  public FTPResponse(PPSDProperties prop, PPSDRequest request, Cache cache) {
  	super(prop, request, cache);
      try {
      	FtpGet ftpGet = new FtpGet(new URL(request.getURLString()), prop.getEmailAddress());

      	// Closes the FTP session at once because the redirect needs no data; the body is an empty
      	// stream.
      	if ( ! request.getURLString().endsWith("/") && ftpGet.isDirectory() ) {
      		ftpGet.close();
      		validFlg = true;
          responseHeader = new ResponseHeader(ResponseStatus.MOVEDPERMANENT);
          setLocation(request.getURLString() + "/");
          bodyInputStream = new NullInputStream();
          return;
        }

        // ResponseHeader 作成開始
        responseHeader = new ResponseHeader(ResponseStatus.OK,
            request.getURLString().endsWith("/") ? ContentType.TEXT_HTML : getContentType(request.getFilePath()));
      	// A size of 0 or less leaves Content-Length unset.
      	long contentLength = ftpGet.getFileSize();
      	
      	if ( contentLength > 0 ) {
      		setContentLength(contentLength);
        } 
      
      	if ( request.getURLString().endsWith("/") ) {
      		bodyInputStream = getDirectoryList(ftpGet);
        } else {

          HTTPFile httpFile = request.getHTTPFile();
          
          // Resumes only when a cache file exists, its header declares more bytes than are stored,
          // and that declared length equals the server's size. For example, with a server size of
          // 5000, a cached header of 5000 and 3000 bytes stored, it skips 3000 bytes on the server
          // and serves the stored 3000 followed by the remaining 2000.
          if ( httpFile.exists()
                && (cache.getContentLength() > httpFile.getBodyLength()) && (cache.getContentLength() == contentLength) ) {
            ftpGet.setSkipLength(httpFile.getBodyLength());
            bodyInputStream = new BufferedInputStream(new SequenceInputStream(cache.getBodyInputStream(), ftpGet.getInputStream()));
          } else {
      		  bodyInputStream = new BufferedInputStream(ftpGet.getInputStream());
          }
      	}
        
      	// Started only after the input streams are set up.
      	ftpGet.start();
      	validFlg = true;
        
      } catch (IOException e) {
      	System.err.println(request.getURLString());
      	e.printStackTrace();
      	validFlg = false;
      }

  }
  
  /**
   * ResponseHeader 用のコンテントタイプを取得する
   * ファイル名で簡易判断する
   * TODO：曖昧予測(PerfectContentTypeをFTPでも参照可能にする)
   */
  private ContentType getContentType(String fileName) {
    return ContentType.getInstanceByFile(fileName);
  }

  /**
   * @return FTPディレクトリリストのHTML
   */
  private InputStream getDirectoryList(FtpGet ftpGet) throws IOException {
	  StringBuffer s = new StringBuffer();
	  
	  s.append("<HTML><HEAD><TITLE>");
	  s.append("FTP Directory: ");
    s.append(escapeHTML(request.getURLString()));
	  s.append("</TITLE>");
	  s.append("</HEAD><BODY>\r\n");
	  s.append("<H2>");
	  s.append("FTP Directory: ");
    s.append(escapeHTML(request.getURLString()));
    s.append("</H2>");
    s.append("<PRE>");
	  s.append("  ");
    // Links are relative to the listed directory. The first link points at the parent path, and
    // directory links get a trailing slash.
    s.append("<A HREF=\"" + escapeHTML(getParentFilePath(request.getFilePath())) + "\">");
    s.append("ParentDirectory");
	  s.append("</A>");
	  s.append("<BR>\r\n");

    boolean fileFoundFlag = false;//Addition"No files Found."	
    
    for (Enumeration enumeration = ftpGet.getDirectoryList().elements(); enumeration.hasMoreElements();) {
      FtpFileData fileData = (FtpFileData) enumeration.nextElement();
      // Any entry suppresses the empty-listing message.
      fileFoundFlag = true;//Addition"No files Found."
      String linkString = fileData.getName();
    	if ( fileData.isDirectory() )  {
        s.append("D ");
        s.append("<A HREF=\"" + escapeHTML(linkString) + "/" + "\">");
    		s.append(escapeHTML(linkString));
   		  s.append("</A>");
        s.append("\r\n");
		  } else {
        s.append("  ");
        s.append("<A HREF=\"" + escapeHTML(linkString) + "\">");
    		s.append(escapeHTML(linkString));
   		  s.append("</A>");
        s.append("        " + fileData.getSize());
        s.append("\r\n");
		  }
	  }
    
    // Addition"No files Found."
    if ( ! fileFoundFlag ) {
      s.append("No files Found.");
    }    
    
	  s.append("</PRE>");
    s.append(bodySignature());

     byte[] message;
    try {
      // Falls back to the platform default encoding when the configured display encoding is not
      // supported.
      message = new String(s).getBytes(prop.getHtmlDisplayEncoding());
    } catch (UnsupportedEncodingException e) {
      message = new String(s).getBytes();
    }
	  return new ByteArrayInputStream(message);
  }
  
  /**
   * @return HTML 用に特殊文字を実体参照に置き換えた文字列
   */
  private static String escapeHTML(String str) {
    // Null becomes an empty string, and the five HTML-special characters are replaced by entities.
    if ( str == null ) {
      return "";
    }
    StringBuffer sb = new StringBuffer(str.length());
    for ( int i = 0; i < str.length(); i++ ) {
      char c = str.charAt(i);
      switch ( c ) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * @return 親ディレクトリの絶対パス
   */
  private String getParentFilePath(String filePath) {
    
    // The last character, normally the trailing slash, is dropped before searching: /pub/dir/
    // gives /pub/, and / has no earlier slash, so it is returned unchanged.
    int index = filePath.substring(0, filePath.length() - 1).lastIndexOf("/");    
    if ( index >= 0 ) {
      return filePath.substring(0, index + 1);
    }
    return filePath;
  }
  
  public boolean isValid() {
    
    return validFlg;
  }

  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }

  public URLList getURLList() {
    return null;
  }

  public InputStream getNetInputStream() {
    return bodyInputStream;
  }
}
