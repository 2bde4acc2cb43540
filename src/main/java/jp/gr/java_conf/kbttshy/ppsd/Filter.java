/*
 * Base for response filters, with a factory that wraps a response in the filter named by the
 * request's action property. Filters always report themselves valid.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.util.Properties;

/**
	フィルター
	HTML、GIF,JPEG の解析器。クラスクラスを作るべきか？(変化が激しそうだった場合)
	Factory パターンを用いれば出来る。
 */
public abstract class Filter extends ResponseOut {
   
  /**
   * リクエストの action に応じたフィルターをかけて新しい ResponseOut とする
   * 該当する action がなければ元の ResponseOut を返す
   */
  public static ResponseOut getInstance(PPSDProperties prop, PPSDRequest request, ResponseOut responseOut) throws IOException {
    
    String action;
    
    // Matching is exact and case-sensitive. A missing property set, a missing action or an unknown
    // name returns the given response unchanged, and AddReserveList is the only filter built
    // without the action properties.
    Properties actionProp = request.getActionProp();
    if ( actionProp != null ) {
      action = actionProp.getProperty("action");
      if ( action != null ) {
        if ( action.equals("LinkIndex") ) {
          return new LinkIndex(prop, request, responseOut, actionProp);
        } else if ( action.equals("LinkDown") ) {
          return new LinkDown(prop, request, responseOut, actionProp);
        } else if ( action.equals("LinkReplace") ) {
          return new LinkReplace(prop, request, responseOut, actionProp);
        } else if ( action.equals("AddReserveList") ) {
          return new AddReserveList(prop, request, responseOut);
        }
      }
    }

    return responseOut;
  }
	
	
	/**
	 * このフィルターが有効であるか否か
	 */
	public final boolean isValid() {
		// 親のフィルタが有効な出力こそが Filter にあたることが出来るのだから、チェックは不要となる
		return true;
	}

}
