/*
 * Holds an upstream proxy setting as a flag plus host and port, and a list of alternative proxy
 * strings. The list is exposed both as the live Vector and as an Enumeration. Setters are
 * protected, so only subclasses and this package change the state.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * HTTPProxyとFTPProxyの状態を保持するクラス
 */
public class ProxyState {
    
    private boolean proxySet;
    private String  hostName;
    private int     portNo;
    private Vector  alternativeProxy = new Vector();
    
    /**
     * Leaves the proxy unset, the host null and the port 0.
     */
    public ProxyState () {
        
    }
    
    public ProxyState (boolean proxySet, String hostName, int portNo) {
        setProxySet(proxySet);
        setHostName(hostName);
        setPortNo(portNo);
    }
    
    /**
     * Parses "host:port" or a bare host: "cache:3128" sets host cache and port 3128, and "cache"
     * alone uses port 8080. An empty string turns the proxy off and returns false. A non-numeric
     * port makes Integer.parseInt throw NumberFormatException after proxySet is already true.
     */
    public boolean selectAlternativeProxy(String proxy) {
        if (proxy.equals("")) {
            setProxySet(false);
            return false;
        }
        setProxySet(true);
        int i = proxy.indexOf(":");
        if (i != -1) {
            setHostName(proxy.substring(0, i));
            setPortNo(Integer.parseInt(proxy.substring(i+1)));
        } else {
            setHostName(proxy);
            setPortNo(8080);
        }
        return true;
    }

    /**
     * Proxyサーバが設定されているならtrue<br>
     *
     * @return ProxyServerが設定されているかどうか
     */
    public boolean isProxySet() {
        return proxySet;
    }
        
    protected void setProxySet(boolean proxySet) {
        this.proxySet = proxySet;
    }

    public String getHostName() {
        return hostName;
    }
        
    protected void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPortNo() {
        return portNo;
    }
        
    protected void setPortNo(int portNo) {
        this.portNo = portNo;
    }
        
    public Vector getAlternativeProxy() {
        return alternativeProxy;
    }
    
    public Enumeration getAlternativeProxys() {
        return alternativeProxy.elements();
    }
}
