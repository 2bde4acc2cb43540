/*
 * Downloads a URL in the background and, when cache saving is on, follows its redirects, frames
 * and image links recursively so their data lands in the cache, then reports an update state
 * combined from those results. down starts the walk. recurrsiveDown fetches one URL on a helper
 * thread, waits for it, and calls subDown for each list of links; subDown builds a child
 * AutoDownload per distinct link and recurses. Redirect targets are kept in movedURLData and frame
 * children in frameVector, and getUpdateState reads those fields, so it reflects the recursion
 * only after down has run. An optional parent URLList rejects URLs it has already registered.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

/**
	自動的にダウンロードするURLデータ(ハイパーリンクの下位のダウンロード)
 */
public class AutoDownload extends URLDataImpl implements URLItem {

  /**
    オリジナルのタイトル
   */
  private String originalTitle;
	
  /**
		親の URLList
   */
  private URLList parentURLList;

  /**
    再取得で使用
   */
	private AutoDownload movedURLData;

  /**
    再取得で使用
   */
	private Vector frameVector;
	
	/**
	 * コンストラクタ
	 */
	public AutoDownload(PPSDProperties prop, String urlString) throws IOException {
		this(prop, urlString, null, null);
	}

	/**
	 * コンストラクタ
	 */
	public AutoDownload(PPSDProperties prop, String urlString, String title) throws IOException {
		this(prop, urlString, title, null);
	}

	/**
	 * コンストラクタ
	 */
	public AutoDownload(PPSDProperties prop, String urlString, String title, String referer) throws IOException {
		this(prop, urlString, title, referer, true);
	}
	
	/**
	 * コンストラクタ
	 */
	public AutoDownload(PPSDProperties prop, String urlString, String title, String referer, boolean noCacheMode) throws IOException {
		super(prop, urlString, noCacheMode);
		// An empty or null referer or title is ignored; originalTitle then stays null, and
		// ExtendURLItemCollection falls back to the fetched title or the URL.
		if (referer != null && !referer.equals("")) {
			getPPSDRequest().setReferer(referer);
		}
		if (title != null && !title.equals("")) {
			this.originalTitle = title;
		}
	}
	
	/**
   ダウンロードリストを更新する為に、親の URLList をセットする
   このセットがなくても動作する
	 */
	public void setParentURLList(URLList parentURLList){
		this.parentURLList = parentURLList;
	}
	
	/**
	 * メソッドを取得する
	 */
  public String getMethod() {
    return getPPSDRequest().getMethod();
  }
	
	/**
	 * URLを文字列として取得する
	 */
  public String getURLString(){
    return getPPSDRequest().getURLString();
  }
	
	/**
	 * HTTPバージョンを取得する
	 */
  public String getVersion(){
    return getPPSDRequest().getVersion();
  }
	
	/**
	 * メッセージボディを取得する
	 */
  public byte[] getBody(){
    return getPPSDRequest().getBody();
  }

  /**
   * レスポンスステータスを獲得する
   * @return　レスポンスステータス
   */
	public ResponseStatus getResponseStatus(){
    return getPPSDRequest().getInformation().getResponseStatus();
  }
	
	/**
	 * コンテントタイプを得る
	 */
  public ContentType getContentType(){
    return getPPSDRequest().getInformation().getContentType();
  }

  /**
   * タイトルを取得する
   * @return タイトル(ページタイトル)
   */
  public String getTitle() {
    return getPPSDRequest().getInformation().getTitle();
  }
  
  /**
   * オリジナルの タイトルを取得する
   * @return タイトル(ページタイトル)
   */
  public String getOriginalTitle() {
    return originalTitle;
  }

  /**
   * オリジナルの URLを取得する
   * @return URL
   */
  public String getOriginalURLString() {
    return getPPSDRequest().getOriginalURL();
  }

  /**
   * 接続ホスト名を取得する(必要に応じて代替ホスト名になる)
   * @return ホスト名
   */
  public String getHostName() {
    return getPPSDRequest().getHostName();
  }

  /**
   * HTTPFile を取得する
   * @return HTTPFile
   */
  public HTTPFile getHTTPFile() {
    return getPPSDRequest().getHTTPFile();
  }  

  /**
   * 更新状況を取得する。
   *  @return 更新状況
   */
  public PageUpdateStatus getUpdateState() {
    
    // A redirect result wins over frames, and frames win over this page's own state; when frames
    // exist, the page's own state is not consulted.
    if ( movedURLData != null ) {
      return movedURLData.getUpdateState();
    } else if ( frameVector != null ) {
      // Starts at NOMODIFIED and keeps the largest state according to smaller(), so an empty frame
      // list yields NOMODIFIED.
      PageUpdateStatus currentFrameState = PageUpdateStatus.NOMODIFIED;
      PageUpdateStatus frameState;
      for ( Enumeration e = frameVector.elements(); e.hasMoreElements(); /* NO-OP */ ) {
        AutoDownload frame = (AutoDownload)e.nextElement();
        frameState = frame.getUpdateState();
        if ( currentFrameState.smaller(frameState) ) {
          currentFrameState = frameState;
        }
      }
      return currentFrameState;
    } else {
      return getPPSDRequest().getInformation().getUpdateState();
    }
    
  }

	
	/** 安全対策としてのスタック数 */
	final int STACKDEPTHFORSAFETY = 2;
	
  public void down(){
  	
  	// リンクが環状になっていた場合、thread を無限に起動しかねないので安全対策として、
  	// 深さスタック数である、stackDepth に加え、無条件に階層数を制限する。
  	try {
  		// Passing STACKDEPTHFORSAFETY + 1 = 3, which is decremented on entry, allows this page
  		// plus two nested levels; a third nested call sees -1 and returns null. A stackDepth of 1
  		// lets this page's images be fetched at depth 0, but not their own links.
  		recurrsiveDown(1, STACKDEPTHFORSAFETY + 1);
   }catch (Exception e) {
   	e.printStackTrace();
   }
  }
  
  /**
   * 
   * @param stackDepth request のスタック数
   * @throws Exception 
   */
  private PPSDResponse recurrsiveDown(int stackDepth, int stackDepthForSafety) throws Exception {
    	  
  	// Both limits are checked before any request is made. stackDepth drops only for image links,
  	// so framesets and redirects are bounded by stackDepthForSafety alone.
  	if ( (--stackDepthForSafety) < 0 ) {
  		return null;
  	}
  	
    if ( stackDepth < 0 ) {
      return null;
    }

    final String requestLine = getPPSDRequest().getRequestLine();

    // The fetch runs on its own thread so that a slow server can be abandoned; the thread is not
    // stopped when the wait gives up.
    Thread t = new Thread() {
      public void run() {
        getRealPPSDResponse();
      }
    };
    
    t.start();

    // タイムアウト対策
    final int MAX_COUNT = 30;

    try {
      // Polls every 100 ms up to 30 times, about 3 seconds, then gives up and returns null without
      // recursing. An interrupt leaves the loop early and continues as if the fetch had finished.
      for ( int i = 0; i < MAX_COUNT && t.isAlive(); i ++ ) {
        Thread.sleep(100);
      }
      if ( t.isAlive() ) {
        return null;
      }
    } catch ( InterruptedException e ) {
    }

    PPSDResponse res = getPPSDResponse();
    
    // When a parent URLList is set and already holds this request's URL, recursion stops here, so
    // links that form a cycle are not downloaded twice.
    if ( parentURLList != null && ! parentURLList.setDownloadRequest(getPPSDRequest()) ) {
      return res;
    }
    
    // Without cache saving there is no reason to fetch the linked pages, so only this page is
    // fetched.
    if ( ! prop.isCacheSaveMode() ) {
    	return res;
    }

    System.err.println("LinkDown" + stackDepth + ": " + requestLine + " " + Thread.currentThread().getName());

    // 301 Move Permanently へのリクエストとして、もう一回行う。
    // PPSDRequest という体系として新たに作り直す。
    String movedURLString = res.getMovedURLString();
    if ( movedURLString != null ) {
      // The redirect target gets an empty title and this URL as referer, and it reuses both depth
      // values unchanged. Keeping it in movedURLData makes getUpdateState report the target's
      // state.
      movedURLData = new AutoDownload(prop, movedURLString, "", getURLString());
      movedURLData.recurrsiveDown(stackDepth,stackDepthForSafety);
      return res;
    }
    
    // Only HTML bodies are parsed for frames and images.
    if ( ! res.getContentType().isTextHtml() ) {
      return res;
    }
    
    
    // Frames keep the same stackDepth and are recorded in frameVector, while images are fetched
    // with stackDepth-1.
    if ( res.isFrameSet() ) {
      subDown(res.getFrames(), stackDepth, stackDepthForSafety, true, false);
    }
    
    // When the body is unchanged, the images are fetched in offline mode, with the offline suffix
    // appended and noCacheMode false.
    if ( res.isBodyUpdate() ) {
      subDown(res.getImages(), (stackDepth-1), stackDepthForSafety, false, false);
    } else {
      subDown(res.getImages(), (stackDepth-1), stackDepthForSafety, false, true);
    }
    
    return res;
  	
  }

  /**
   * @param e	ハイパーリンクのURLのリスト
   * @param stackDepth リクエストを送信可能なスタック数
   */
  private void subDown(Enumeration e, int stackDepth, int stackDepthForSafety, boolean frameMode, boolean offlineMode) {

    // 重複URLの排除
    Hashtable hashtable = new Hashtable();

    // This Hashtable removes duplicates only within one link list; duplicates across lists and
    // pages are caught only by parentURLList.
    while(e.hasMoreElements()){
      String link = ((URL)e.nextElement()).toString();
      int index;
      // Drops the fragment so that anchors on one page count once: a.html#top and a.html#end both
      // become a.html.
      if ( (index = link.indexOf('#')) != -1 ) {
        link = link.substring(0, index);
      }
      /*
        重複したURL情報は捨てる
      */
      if ( hashtable.put(link, "") == null ) {
        try {
        	AutoDownload data;
        	if ( offlineMode ) {
          	// Offline mode appends the configured suffix to the link and passes noCacheMode false;
          	// other links use the default noCacheMode true.
          	link = link + prop.getOffLinePriorityConnectString();
  	  			data = new AutoDownload(prop, link, "", getURLString(), false);
        	} else {
        		data = new AutoDownload(prop, link, "", getURLString());
        	}
          // Only frames are kept, so only they feed getUpdateState; image children are discarded
          // after their download.
          if ( frameMode ) {
          	if (frameVector == null) {
          		frameVector = new Vector();
          	}
          	frameVector.addElement(data);
          }
          data.recurrsiveDown(stackDepth, stackDepthForSafety);
        } catch ( Exception exception ) {
          // A failure on one link is printed, and the loop moves on to the next link.
          exception.printStackTrace();
        }
      }
    }
  }

  public String toString() {
    return "AutoDownload: url= " + getURLString();
  }
}
