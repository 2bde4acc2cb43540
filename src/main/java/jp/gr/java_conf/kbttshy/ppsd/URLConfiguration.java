/*
 * Reads per-URL proxy rules from a text file once, at construction, and keeps them in file order.
 * getProxyState returns a ProxyState built from the first rule whose prefix matches, so an earlier
 * line wins over a later one with an overlapping prefix.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * url.conf の URL ごとのプロキシ設定。
 * <PRE>
 * 1 行に "URLの先頭 プロキシ" を書く。プロキシは host:port か host (8080)、
 * 直接接続は "-"。空行と # で始まる行は読み飛ばす。
 * </PRE>
 */
public class URLConfiguration {

    /**
     * Each element is a two-string array holding {URL prefix, proxy token}, in the order the lines
     * appear in the file.
     */
    private Vector rules = new Vector();

    /**
     * ファイルが無ければ規則も無い。
     */
    public URLConfiguration(File file) {
        // If the file cannot be opened or a read fails, the IOException is swallowed and only the
        // rules read so far are kept.
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (st.countTokens() < 2 || line.trim().startsWith("#")) {
                    continue;
                }
                rules.addElement(new String[] {st.nextToken(), st.nextToken()});
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * URL が最初に当てはまる規則の ProxyState。当てはまらなければ null。
     */
    public ProxyState getProxyState(String urlString) {
        for (Enumeration e = rules.elements(); e.hasMoreElements();) {
            String[] rule = (String[]) e.nextElement();
            if (urlString.startsWith(rule[0])) {
                ProxyState proxyState = new ProxyState();
                // A "-" token is passed on as the empty string. Any other token is passed
                // unchanged, so the host-only and host:port forms are left to ProxyState.
                proxyState.selectAlternativeProxy(rule[1].equals("-") ? "" : rule[1]);
                return proxyState;
            }
        }
        // null means no prefix matched, which is always the case when no rules were loaded.
        return null;
    }
}
