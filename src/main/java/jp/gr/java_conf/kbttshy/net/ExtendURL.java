/*
 * Pulls the query string out of a URL and splits it into name/value pairs, decoding + and %XY
 * escapes.
 */
package jp.gr.java_conf.kbttshy.net;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * GET で渡されたデータを取り出す。<br>
 * 
 */
public class ExtendURL {

	/**
	 * GET の引数を取り出す プロパティにセットされる ファイル名を除いたURL (例:http://a.jsp,file:/c:/tmp/a.jsp)
	 * 
	 * @param url
	 *            取り出すURL
	 * @return 解析し、プロパティにデータをセットして返す
	 */
	public static Properties analyze(String url) {

		StringTokenizer st = new StringTokenizer(url, "?", true);

		if (st.hasMoreTokens()) {
			st.nextToken();
		}
		if (st.hasMoreTokens()) { // 「？」通知

			String token = st.nextToken();
			if (st.hasMoreTokens()) {
				token = st.nextToken();
			} else{
				token = "";
			}
			return analyzeParamater(token);

		} else{
			return null;
		}
	}

	public static Properties analyzeParamater(String query) {
		Properties prop = new Properties();

		StringTokenizer st = new StringTokenizer(query, "&=", true);
		// Trace of "a=1&b=2": "a" becomes the name, "=" sets isValue, "1" becomes the value, and
		// "&" stores a=1 and resets. The last pair is stored after the loop only if its name is
		// non-empty, a name without "=" gets the value "", and a repeated name keeps its last
		// value.
		boolean isName = true;
		boolean isValue = false;
		String name = "";
		String value = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token.equals("&")) {
				isName = true;
				isValue = false;
				prop.put(name, value);
				name = "";
				value = "";
				continue;
			}

			if (token.equals("=")) {
				if (isName) {
					isName = false;
					isValue = false;
				} else{
					isValue = true;
				}
				continue;
			}

			if (isName) {
				name = decoder(token);
				isName = false;
			}

			if (isValue) {
				value = decoder(token);
				isValue = false;
			}
		}
		if (!name.equals("")) {
			prop.put(name, value);
		}

		return prop;
	}

	private static String decoder(String str) {
		char[] s = str.toCharArray();
		int i = 0;
		// '+' becomes a space and a %XY escape becomes one char, e.g. "%41" gives 'A'. A '%' with
		// fewer than two chars after it is kept as it is.
		for (int j = 0; j < s.length; j++) {
			// i never passes j, so decoding writes in place over chars already read.
			s[i] = s[j];
			if (s[i] == '%' && j + 2 < s.length) {
				char[] hexDigits = { ' ', ' ' };
				hexDigits[0] = s[j + 1];
				hexDigits[1] = s[j + 2];
				s[i] = x2c(hexDigits);
				j += 2;
			} else if (s[i] == '+') {
				s[i] = ' ';
			}
			i++;
		}
		return new String(s, 0, i);
	}

	private static char x2c(char buf[]) {
		int i = 0;
		// Masking with 0xdf upper-cases a letter, so "4f" gives 4*16+15 = 79.
		if (buf[0] >= 'A') {
			i = (buf[0] & 0xdf) - 'A' + 10;
		} else{
			i = buf[0] - '0';
		}
		i *= 16;
		if (buf[1] >= 'A') {
			i += (buf[1] & 0xdf) - 'A' + 10;
		} else{
			i += buf[1] - '0';
		}
		return (char) i;
	}

}
