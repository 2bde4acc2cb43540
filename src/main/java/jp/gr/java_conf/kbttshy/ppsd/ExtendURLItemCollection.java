/*
 * Base for collections of URL items that render themselves as an HTML index page and can queue
 * their items for download. Subclasses supply the items, a list code used as title and heading,
 * and an optional original request. getInputStream builds the page in the display encoding and
 * records its length for getInputLength. download sends every item to the message queue and resets
 * the URL registry that setDownloadRequest uses to reject repeated URLs.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.gr.java_conf.kbttshy.net.Request;

/**
	URLItemの集合を扱う。
	LinkIndex: HTMLリンクファイルの集合
	FrameSetIndex: FrameSet の一覧
 */
public abstract class ExtendURLItemCollection extends URLItemCollection {
	
	protected PPSDProperties prop;

  private long inputLength;

  private boolean downloadFlag;

  public abstract Enumeration elements();

  public abstract String getURLListCode();

  public abstract PPSDRequest getOriginalRequest();

  public ExtendURLItemCollection(PPSDProperties prop) {
    this.prop = prop;
  }
  
  /**
   * @return 処理済みの入力ストリーム
   */
  public InputStream getInputStream(String targetFrame, String bodySignature) throws IOException {
  	// getInputLength reports 0 until this runs, and the length counts encoded bytes, not
  	// characters.
  	byte[] message = getHTMLString(targetFrame, bodySignature).getBytes(prop.getHtmlDisplayEncoding());
    inputLength = message.length;
  	return new ByteArrayInputStream(message);
  }
  
  /**
   * @return フィルターがかかったデータをHTML文字列として取得
   */
  private String getHTMLString(String targetFrame, String bodySignature) {

    String targetFrameString;
    if ( targetFrame == null ) {
      targetFrameString = "";
    } else {
      targetFrameString = " TARGET=\"" + targetFrame + "\"";
    }
    String hostPortName = "http://" + prop.getServerAddress() + ":"
                           + prop.getPortNo();
		
    // まず、ParentPage(つまりlinkreplaceなどによりリーンをdowunloadする前のもの)を参照するリンクを出力
    StringBuffer originalLink = new StringBuffer(""); 
    
    PPSDRequest originalRequest = getOriginalRequest();
    // Without an original request, no original links are shown. Otherwise two links are built: one
    // plain, and one that reruns the LinkDown filter with its outside, existing-file and
    // added-link options off. This block appears both above and below the list.
    if ( originalRequest != null ) {
      originalLink.append("<hr>");
      originalLink.append("<A HREF=\""+ hostPortName + "/cgi-bin/Forwarder.class?pointer=");
      originalLink.append(URLEncoder.encode(originalRequest.getURLString()));
      originalLink.append("\"");
      originalLink.append(targetFrameString);
      originalLink.append(">original</A>\r\n");
      originalLink.append("<br>");
      originalLink.append("<A HREF=\""+ hostPortName + "/cgi-bin/Forwarder.class?pointer=");
      originalLink.append(URLEncoder.encode(originalRequest.getURLString()));
      originalLink.append("&filter=LinkDown&outsideLinkDown=false&existFileDown=false&addLinkDown=false");
      originalLink.append("\"");
      originalLink.append(targetFrameString);
      originalLink.append(">original LinkDown</A>\r\n");
    }

    StringBuffer s = new StringBuffer("");
    s.append("<HTML><HEAD><TITLE>");
    s.append(NotConnect.escapeHtml(getURLListCode()));
    s.append("</TITLE>");
    s.append("</HEAD>\r\n");
    s.append("<BODY>\r\n");
    s.append("<H1>\r\n");
    s.append(NotConnect.escapeHtml(getURLListCode()));
    s.append("</H1>\r\n");
    s.append("***: No data exist<br>\r\n");
    s.append("** : the data is different length<br>\r\n");
    s.append("*  : the data is same length but is different<br>\r\n");
    s.append(new String(originalLink));
    
    s.append("<hr>");
    s.append("<ul>");
    for( Enumeration e = elements() ; e.hasMoreElements(); ) {
      URLItem urlItem = (URLItem)e.nextElement();

      s.append("<li>");
      
      // Each entry starts with the item's response status and update state text before the link.
      s.append(urlItem.getResponseStatus());              // 404などのレスポンスステータス
      s.append(urlItem.getUpdateState().toString());      // UpdateState
      s.append(" ");

      s.append("<A HREF=\"");
			String url = urlItem.getURLString();
      // 相対点の表現を、もう一度評価させる特殊な CGI を通して出力する(変更後でもあるべきではあるのだが)
      if ( targetFrame == null ) {
        // ページに書かれたままの URL (&amp; などを含む) なので、属性を閉じる " だけを置き換える
        s.append(url.replace("\"", "&quot;"));
      } else {
        // The URL is percent-encoded so that it survives as a single query parameter.
        s.append(hostPortName + "/cgi-bin/Forwarder.class?pointer=");
        s.append(URLEncoder.encode(url));
      }
      s.append("\"");
      s.append(targetFrameString);
      s.append(">");
      // The link text falls back from the original title to the fetched page title and then to the
      // URL, skipping null and empty values.
      String title = urlItem.getOriginalTitle();
      if ( title == null || title.equals("") ) {
        title = urlItem.getTitle();
        if ( title == null || title.equals("") ) {
          title = urlItem.getURLString();
        }
      }
      // これもページに書かれたままの文字列なので、タグを始める < だけを置き換える
      s.append(title.replace("<", "&lt;") + "</A><BR>\r\n");
		}
    
    s.append("</ul>");

		// プロクシサーバの情報やどのような処理を施したかの情報を出力する
    s.append(new String(originalLink));
    s.append(bodySignature);

    return new String(s);
  }
  
  /**
   * @return 入力ストリームの長さ
   */
  public long getInputLength() {
    return inputLength;
  }
  
  private Hashtable downloadURLHashtable = new Hashtable();

  public boolean wasDownload() {
    return downloadFlag;
  }
  
  /**
   * URLデータを MessageQueue に送ってダウンロードさせる
   */
  public void download() {
    
    // Resetting the registry here means duplicate checks cover only requests registered after the
    // latest download call.
    downloadURLHashtable = new Hashtable();
		for( Enumeration e = elements(); e.hasMoreElements(); ) {
			// Items must be URLItemWrapper here, while rendering needs only URLItem; any other
			// element type throws ClassCastException.
			URLItemWrapper urlItem = (URLItemWrapper)e.nextElement();
      PermanentObject.getMessageQueue().send(urlItem);
    }
    downloadFlag = true;
  }

  /**
   * ダウンロードするリクエストのURLを登録する。
   * @return 未登録であった場合 true, 既に登録済みの場合 false
   */
	public boolean setDownloadRequest(Request request) {
    // Hashtable.put returns the previous value, so null means the URL is new; the first caller for
    // a URL gets true and later callers get false.
    if ( downloadURLHashtable.put(request.getURLString(), "") == null ) {
      return true;
    } else {
      return false;
    }
	}
	
}
