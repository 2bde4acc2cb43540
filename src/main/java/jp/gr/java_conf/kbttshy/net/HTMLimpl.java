/*
 * Parses an HTML string once, in the constructor, with one left-to-right scan that collects the
 * title, BASE, anchors, image and frame URLs, and whether a FRAMESET appears. Text between tags is
 * added to whichever anchor or title is open. Comments are skipped, and the contents of SCRIPT and
 * STYLE are jumped over to their closing tag. Each A tag with HREF also records its offsets in the
 * original string, which addTarget later uses to rewrite the page without parsing it again.
 */
package jp.gr.java_conf.kbttshy.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HTML の文字列からタイトル、BASE、リンク、画像、フレームを取り出す。
 * タグ名と属性名の大文字小文字は区別せず、値は " か ' で囲むか裸で書く。
 */
public class HTMLimpl implements HTML {

	/**
	 * The original page; the offsets in anchorTags point into it, and it is never changed.
	 */
	private String html;
	private String urlString;
	private String title = "";
	private String base = "";
	private boolean frameSet = false;
	private Vector anchorsDesc = new Vector();
	private Vector images = new Vector();
	private Vector frames = new Vector();
	/**
	 * HREF を持つ A タグの位置。int[] {'<' の位置, '>' の位置, TARGET の開始, TARGET の終わり}
	 */
	private Vector anchorTags = new Vector();

	public HTMLimpl(String html) {
		this(html, null);
	}

	public HTMLimpl(String html, String urlString) {
		this.html = html;
		this.urlString = urlString;
		parse();
	}

	private void parse() {
		// Used only to find the closing SCRIPT or STYLE tag regardless of case.
		String lowerHtml = html.toLowerCase();
		StringBuffer anchorText = null;
		String anchorHref = null;
		StringBuffer titleText = null;
		int pos = 0;
		while (pos < html.length()) {
			int lt = html.indexOf('<', pos);
			// Text up to the next '<' belongs to any open anchor and title; with no '<' left it is
			// the page's tail.
			String text = html.substring(pos, (lt == -1) ? html.length() : lt);
			if (anchorText != null) anchorText.append(text);
			if (titleText != null) titleText.append(text);
			if (lt == -1) break;
			if (html.startsWith("<!--", lt)) {
				int end = html.indexOf("-->", lt + 4);
				// An unclosed comment hides the rest of the page.
				pos = (end == -1) ? html.length() : end + 3;
				continue;
			}
			int gt = html.indexOf('>', lt);
			// A '<' with no '>' after it ends the scan.
			if (gt == -1) break;
			pos = gt + 1;
			String tag = html.substring(lt + 1, gt);
			// Stays {-1, -1} unless the tag has a TARGET attribute.
			int[] span = {-1, -1};
			Hashtable attributes = attributes(tag, span);
			String name = tagName(tag);
			if (name.equals("a") || name.equals("/a")) {
				// Both A and /A end the open anchor, so an A without a closing tag ends at the
				// next A; an anchor still open at the end is saved after the loop.
				if (anchorText != null) {
					anchorsDesc.addElement(new String[] {anchorHref, new String(anchorText).trim()});
					anchorText = null;
				}
				anchorHref = (String) attributes.get("href");
				if (name.equals("a") && anchorHref != null) {
					anchorText = new StringBuffer();
					// span is relative to the tag text, which starts at lt + 1. With lt = 10 and
					// the tag "a href=x target=y", TARGET starts at 9 in the tag and 20 in the
					// page. With no TARGET, offset 0 keeps both ends at -1.
					int offset = (span[0] == -1) ? 0 : lt + 1;
					anchorTags.addElement(new int[] {lt, gt, offset + span[0], offset + span[1]});
				}
			} else if (name.equals("title") && title.equals("")) {
				titleText = new StringBuffer();
			} else if (name.equals("/title") && titleText != null) {
				title = new String(titleText).trim();
				titleText = null;
			} else if (name.equals("base") && attributes.get("href") != null) {
				base = (String) attributes.get("href");
			} else if (name.equals("img")) {
				addURL(images, (String) attributes.get("src"));
			} else if (name.equals("frame") || name.equals("iframe")) {
				addURL(frames, (String) attributes.get("src"));
			} else if (name.equals("frameset")) {
				frameSet = true;
			} else if (name.equals("script") || name.equals("style")) {
				// pos lands on the closing tag, which the next pass reads as an ordinary tag; the
				// text inside is skipped entirely.
				int end = lowerHtml.indexOf("</" + name, pos);
				pos = (end == -1) ? html.length() : end;
			}
		}
		if (anchorText != null) {
			anchorsDesc.addElement(new String[] {anchorHref, new String(anchorText).trim()});
		}
	}

	/**
	 * Takes the text up to the first whitespace, lower-cased; a closing tag keeps its '/', giving
	 * "/a".
	 */
	private static String tagName(String tag) {
		int i = 0;
		while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
		return tag.substring(0, i).toLowerCase();
	}

	/**
	 * タグの属性を名前 (小文字) と値の表にする。span には TARGET 属性のタグ内の位置を入れる。
	 */
	private static Hashtable attributes(String tag, int[] span) {
		Hashtable attributes = new Hashtable();
		int n = tag.length();
		// Attribute scanning starts right after the tag name.
		int i = tagName(tag).length();
		while (i < n) {
			while (i < n && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) i++;
			int start = i;
			while (i < n && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i))) i++;
			String name = tag.substring(start, i).toLowerCase();
			while (i < n && Character.isWhitespace(tag.charAt(i))) i++;
			String value = "";
			if (i < n && tag.charAt(i) == '=') {
				i++;
				while (i < n && Character.isWhitespace(tag.charAt(i))) i++;
				if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
					// A quoted value runs to the matching quote, or to the tag's end if there is
					// none; an unquoted value ends at whitespace.
					int end = tag.indexOf(tag.charAt(i), i + 1);
					if (end == -1) end = n;
					value = tag.substring(i + 1, end);
					i = Math.min(end + 1, n);
				} else {
					int valueStart = i;
					while (i < n && !Character.isWhitespace(tag.charAt(i))) i++;
					value = tag.substring(valueStart, i);
				}
			}
			// For a repeated attribute the first one wins, and only its span is recorded.
			if (!name.equals("") && attributes.get(name) == null) {
				attributes.put(name, value);
				if (name.equals("target")) {
					span[0] = start;
					// span[1] is just past the value, so cutting [start, i) removes the whole
					// name=value.
					span[1] = i;
				}
			}
		}
		return attributes;
	}

	/**
	 * BASE、無ければページの URL を基に解決する。解決できないものは加えない。
	 */
	private void addURL(Vector vector, String src) {
		if (src == null) return;
		try {
			if (!base.equals("")) {
				// BASE affects only tags scanned after it; with neither BASE nor a page URL, SRC
				// must be absolute or it is dropped.
				vector.addElement(new URL(new URL(base), src));
			} else if (urlString != null) {
				vector.addElement(new URL(new URL(urlString), src));
			} else {
				vector.addElement(new URL(src));
			}
		} catch (MalformedURLException e) {
		}
	}

	public String getTitle() {
		return title;
	}

	public String getBase() {
		return base;
	}

	public Enumeration getAnchorsDesc() {
		return anchorsDesc.elements();
	}

	public Enumeration getImages() {
		return images.elements();
	}

	public Enumeration getFrames() {
		return frames.elements();
	}

	public boolean isFrameSet() {
		return frameSet;
	}

	public String addTarget(String target) {
		// Copies the page between the recorded anchor tags, cutting out any existing TARGET span
		// and inserting the new TARGET just before each tag's '>'. Tags are in page order, so pos
		// only moves forward.
		StringBuffer s = new StringBuffer();
		int pos = 0;
		for (Enumeration e = anchorTags.elements(); e.hasMoreElements();) {
			int[] tag = (int[]) e.nextElement();
			if (tag[2] != -1) {
				s.append(html.substring(pos, tag[2]));
				pos = tag[3];
			}
			s.append(html.substring(pos, tag[1]));
			s.append(" TARGET=\"" + target + "\"");
			pos = tag[1];
		}
		s.append(html.substring(pos));
		return new String(s);
	}

	public String toString() {
		return html;
	}
}
