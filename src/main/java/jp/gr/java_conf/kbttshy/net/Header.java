/*
 * Holds an HTTP-style header as a first line plus an ordered list of name/value fields, read from
 * a stream or built with setFirstLine and setField. Lookups ignore case and act on the first
 * match. toString writes the header back in CRLF form, and getInputStream and getHeaderLength use
 * its ISO-8859-1 bytes, so each char read from a byte maps back to the same byte. Two helpers
 * convert dates to and from the HTTP format.
 */
package jp.gr.java_conf.kbttshy.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * HTTP 形式のヘッダ。先頭行と "Name: value" のフィールドを順に保持する。
 */
public class Header {

	private String firstLine = "";

	/**
	 * String[] {名前, 値} を現れた順に持つ。
	 */
	private Vector fields = new Vector();

	public Header() {
	}

	/**
	 * 先頭行と、空行かストリームの終わりまでのフィールドを 1 バイトずつ読む。
	 * 空行より先は読まないので、続きはボディや次のヘッダとして読める。
	 * IOException が起きたら、それまでに読んだ分を保持する。
	 */
	public Header(InputStream in) {
		try {
			String line = readLine(in);
			if (line == null) {
				return;
			}
			firstLine = line;
			while ((line = readLine(in)) != null && !line.equals("")) {
				int i = line.indexOf(':');
				// A line without ':' or starting with it is dropped; "Host: a:80" splits at the
				// first colon into "Host" and "a:80".
				if (i > 0) {
					fields.addElement(new String[] {line.substring(0, i).trim(), line.substring(i + 1).trim()});
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * CRLF か LF までの 1 行を返す。ストリームの終わりで何もなければ null。
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		// Each byte becomes one char, matching the ISO-8859-1 bytes that getBytes writes back.
		while ((c = in.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		// A last line with no newline is still returned; only an empty read at end of stream gives
		// null.
		if (c == -1 && line.length() == 0) {
			return null;
		}
		int length = line.length();
		if (length > 0 && line.charAt(length - 1) == '\r') {
			line.setLength(length - 1);
		}
		return new String(line);
	}

	public String getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(String firstLine) {
		this.firstLine = firstLine;
	}

	private String[] find(String name) {
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			String[] field = (String[]) e.nextElement();
			// Only the first match is returned, so getField and setField see the first of
			// duplicated names.
			if (field[0].equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * 名前の大文字小文字は区別しない。無ければ "" を返す。
	 */
	public String getField(String name) {
		String[] field = find(name);
		if (field == null) {
			return "";
		}
		return field[1];
	}

	/**
	 * 同じ名前があれば値を置き換え、無ければ最後に加える。
	 */
	public void setField(String name, String value) {
		String[] field = find(name);
		if (field == null) {
			fields.addElement(new String[] {name, value});
		} else {
			field[1] = value;
		}
	}

	public void clearField(String name) {
		String[] field;
		// find is repeated until nothing matches, so every duplicate is removed.
		while ((field = find(name)) != null) {
			fields.removeElement(field);
		}
	}

	public void deleteField(String name) {
		clearField(name);
	}

	public boolean dataExist() {
		// Counts fields only; a header with just a first line reports no data.
		return !fields.isEmpty();
	}

	/**
	 * 先頭行、各フィールド、空行を CRLF 区切りで返す。先頭行もフィールドも無ければ空。
	 */
	public String toString() {
		if (firstLine.equals("") && fields.isEmpty()) {
			return "";
		}
		// For example, first line "GET / HTTP/1.0" with field Host=a gives "GET /
		// HTTP/1.0\r\nHost: a\r\n\r\n".
		StringBuffer s = new StringBuffer(firstLine).append("\r\n");
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			String[] field = (String[]) e.nextElement();
			s.append(field[0]).append(": ").append(field[1]).append("\r\n");
		}
		return new String(s.append("\r\n"));
	}

	private byte[] getBytes() {
		try {
			return toString().getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			return toString().getBytes();
		}
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(getBytes());
	}

	public int getHeaderLength() {
		return getBytes().length;
	}

	private static SimpleDateFormat getHTTPDateFormat() {
		// A new instance is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps English day and month names, and the GMT zone matches the literal suffix.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/**
	 * RFC 1123 の形式 (例: "Sun, 06 Nov 1994 08:49:37 GMT") にする。
	 */
	public String formatHTTPDate(Date date) {
		return getHTTPDateFormat().format(date);
	}

	public Date parseHTTPDate(String httpDate) throws ParseException {
		return getHTTPDateFormat().parse(httpDate);
	}

}
