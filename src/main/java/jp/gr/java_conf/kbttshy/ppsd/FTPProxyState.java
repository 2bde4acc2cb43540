/*
 * Fills the shared proxy state from the FTP settings: the enabled flag, host, port and a
 * comma-separated list of alternative proxies.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FTPProxyの状態を示す。
 * Proxy モデルを作る。
 */
public class FTPProxyState extends ProxyState {

  public FTPProxyState(PPSDProperties prop) {
		if ( prop.isFtpProxySet() ) {
			setProxySet(true);
		} else {
			setProxySet(false);
		}
		setHostName(prop.getFtpProxyHost());
		setPortNo(prop.getFtpProxyPort());
		
		// StringTokenizer skips empty tokens, so an empty setting adds nothing and a,,b adds two
		// entries.
		StringTokenizer st = new StringTokenizer(prop.getFtpAlternativeProxy(), ",");
		Vector alternativeProxy = getAlternativeProxy();
		while (st.hasMoreTokens()) {
			String proxy = st.nextToken();
			alternativeProxy.addElement(proxy);
		}
  }

}
