/*
 * Builds proxy state from PPSD properties: proxy on or off, host and port, and an alternative
 * proxy list whose head is the configured host:port.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTTPプロキシの状態クラス。
 * <P>
 * 設定からプロキシの有無、ホスト名、ポート番号、代替プロキシの一覧を作成する。
 * 代替プロキシの一覧の先頭には、設定されたプロキシが置かれる。
 * </P>
 */
public class HTTPProxyState extends ProxyState {

    public HTTPProxyState(PPSDProperties prop) {
        if (prop.isProxySet()) {
            setProxySet(true);
        } else {
            setProxySet(false);
        }
        setHostName(prop.getProxyHost());
        setPortNo(prop.getProxyPort());
        // StringTokenizer skips empty pieces, so "a:1,,b:2" adds two entries.
        StringTokenizer st = new StringTokenizer(prop.getAlternativeProxy(), ",");
        Vector alternativeProxy = getAlternativeProxy();
        while (st.hasMoreTokens()) {
            String proxy = st.nextToken();
            alternativeProxy.addElement(proxy);
        }
        // The configured entry is moved to the front: host p, port 8080 and alternatives
        // "a:1,p:8080" give [p:8080, a:1]. removeElement drops only the first match, and the entry
        // is added even when no proxy is set.
        String hostPort = getHostName() + ":" + Integer.toString(getPortNo());
        alternativeProxy.removeElement(hostPort);
        alternativeProxy.insertElementAt(hostPort, 0);
    }
}
