package jp.gr.java_conf.kbttshy.net;

import java.util.Enumeration;

/**
 * HTML ページの解析結果
 */
public interface HTML {

	String getTitle();

	String getBase();

	/**
	 * String[] {href, リンクの文字列} をページ中の順に返す。
	 */
	Enumeration getAnchorsDesc();

	/**
	 * IMG の SRC を java.net.URL で返す。
	 */
	Enumeration getImages();

	/**
	 * FRAME と IFRAME の SRC を java.net.URL で返す。
	 */
	Enumeration getFrames();

	boolean isFrameSet();

	/**
	 * HREF を持つ全ての A タグに TARGET を付けたページの文字列を返す。
	 */
	String addTarget(String target);

	String toString();
}
