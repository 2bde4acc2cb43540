/*
 * Holds the process-wide shared objects and listening servers of the proxy. start() runs three
 * phases in order. objectStart creates the static log, proxy-state, URL list, access and bookmark
 * objects and initializes HTTPFile. serverStart opens the download, local file, optional
 * no-user-session and main proxy servers. delayObjectStart loads bookmarks, writes the cumulative
 * log and may schedule auto download. Request handling reaches the shared objects through static
 * getters, most of which return null until objectStart has run, and restart() rebuilds the objects
 * but reopens only servers whose settings changed.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Server;
import jp.gr.java_conf.kbttshy.ppsd.control.BookmarkData;
import jp.gr.java_conf.kbttshy.ppsd.download.DownloadServer;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;
import jp.gr.java_conf.kbttshy.util.MessageQueue;

public class PermanentObject {
    
    private PPSDProperties prop;
    
    private Server httpProxyServer;
    private Server downloadServer;
    private int downloadThreadNumber;
    /**
     * Static unlike the other servers; created only in serverStart and never replaced by
     * serverRestart.
     */
    private static Server localFileServer;
    private Server noUserSessionHttpProxyServer;
    private Thread autoDownload;
    
    private static URLLog urlLog;
    private static ProxyState httpProxyState;
    private static ProxyState ftpProxyState;
    private static URLConfiguration urlConfiguration;
    /**
     * Package-visible, so classes in this package can read the list directly as well as through
     * getAllURLList.
     */
    static AllURLList allURLList;
    /**
     * Set here and again in objectStart, so each restart replaces the queue and access list that
     * later getter calls return.
     */
    private static MessageQueue messageQueue = new MessageQueue();
    private static AccessURL accessURL = new AccessURL();
    private static UserAccessURL userAccessURL;
    private static BookmarkData bookmarkData;
    
    public PermanentObject(PPSDProperties prop) {
        this.prop = prop;
    }
    
    public void start() {
        objectStart();
        serverStart();
        delayObjectStart();
    }

    /**
     * Must run before serverStart, since connections handled there read these objects through the
     * static getters.
     */
    private void objectStart() {
        messageQueue = new MessageQueue();
        accessURL = new AccessURL();
        urlLog = new URLLog(prop);
        httpProxyState = new HTTPProxyState(prop);
        ftpProxyState  = new FTPProxyState(prop);
        urlConfiguration = new URLConfiguration(prop.getUrlConfigurationFile());
        allURLList = new AllURLList(prop);
        userAccessURL = new UserAccessURL(prop, prop.getLogHistorySize());
        bookmarkData = new BookmarkData(prop);
        HTTPFile.init(prop.getDataDir().toString(), prop.getDataDirs(),
                      prop.getSeparatePortNo());
    }
    
    private void serverStart() {
        try {
            // The download and local file servers bind port 0, so the system picks a free port;
            // the thread count is kept so serverRestart can tell when it changes.
            downloadThreadNumber = prop.getDownloadThreadNumber();
            downloadServer     = new DownloadServer(0, downloadThreadNumber);
            downloadServer.start();
            localFileServer     = new Server(0) {
                protected void service(Socket socket) {
                    new LocalFileServerService(socket).start();
                }
            };
            localFileServer.start();

            int noUserSessionPortNo = prop.getNoUserSessionPortNo();
            // A port of 0 disables this listener; its connections are served with userSessionFlag
            // false, the main port's with true.
            if (noUserSessionPortNo != 0) {
                noUserSessionHttpProxyServer =
                        new Server(noUserSessionPortNo) {
                    protected void service(Socket socket) {
                        new PPSDServerService(socket, false).start();
                    }
                };
                noUserSessionHttpProxyServer.start();
            }
            int portNo = prop.getPortNo();
            httpProxyServer = new Server(portNo) {
                protected void service(Socket socket) {
                    new PPSDServerService(socket, true).start();
                }
            };
            httpProxyServer.start();
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /**
     * Runs after the servers are up. The auto-download thread waits getSleepTime milliseconds,
     * ignoring interruption, then downloads the default URL list; the property window is shown in
     * GUI mode if not already visible.
     */
    private void delayObjectStart() {
        bookmarkData.set();
        bookmarkData.get().getAnchorsDesc();
        urlLog.writeCumulativeLogFile();
        if (prop.isAutoDownload()) {
            autoDownload = new Thread() {
                public void run() {
                    try {
                        sleep(getSleepTime());
                    } catch (InterruptedException e) {
                    }
                    allURLList.getDefaultURLList().download();
                }
            };
            autoDownload.start();
        }
        if (prop.isGuiMode() && ! prop.isVisible()) {
            prop.show();
        }
    }
    
    /**
     * Outside GUI mode the properties object is disposed; in GUI mode nothing happens.
     */
    public void stop() {
        if (! prop.isGuiMode()) {
            prop.dispose();
        }
    }
    
    public void restart() {
        stop();
        objectStart();
        serverRestart();
        delayObjectStart();
    }
    
    /**
     * Each server is reopened only when its setting differs from the running one. The
     * no-user-session listener is replaced only if it already exists and the new port is nonzero
     * and different, so turning it on or off here has no effect.
     */
    private void serverRestart() {
        try {
            int portNo = prop.getPortNo();
            if (httpProxyServer.getLocalPort() != portNo) {
                httpProxyServer.close();
                httpProxyServer = new Server(portNo) {
                    protected void service(Socket socket) {
                        new PPSDServerService(socket, true).start();
                    }
                };
                httpProxyServer.start();
            }
            int newDownloadThreadNumber = prop.getDownloadThreadNumber();
            if (downloadThreadNumber != newDownloadThreadNumber) {
                downloadServer.close();
                downloadThreadNumber = newDownloadThreadNumber;
                downloadServer =
                                  new DownloadServer(0, downloadThreadNumber);
                downloadServer.start();
            }
            int noUserSessionPortNo = prop.getNoUserSessionPortNo();
            if (noUserSessionPortNo != 0
             && noUserSessionHttpProxyServer != null
             && noUserSessionHttpProxyServer.getLocalPort() !=
                                                     noUserSessionPortNo) {
                noUserSessionHttpProxyServer.close();
                noUserSessionHttpProxyServer =
                        new Server(noUserSessionPortNo) {
                    protected void service(Socket socket) {
                        new PPSDServerService(socket, false).start();
                    }
                };
                noUserSessionHttpProxyServer.start();
            }
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /**
     * Only a value starting with "+" is read as a relative delay: "+01:30" gives hour 1 and minute
     * 30, so (60+30)*60*1000 = 5400000 ms. Any other value gives 0, so the download starts at
     * once.
     */
    final long getSleepTime() {
        String time = prop.getAutoDownloadTime();
        // "+HH:MM" の形式なら、その時間だけ待つ
        int plusIndex = time.indexOf("+");
        if (plusIndex == 0) {
            int colonIndex = time.indexOf(":");
            int hour   = Integer.parseInt(time.substring(plusIndex+1, colonIndex));
            int minute = Integer.parseInt(time.substring(colonIndex+1));
            return (hour*60+minute)*60*1000;
        }
        return 0;
    }    

    public static URLLog getURLLog() {
        return urlLog;
    }

    public static ProxyState getHTTPProxyState() {
        return httpProxyState;
    }
    
    public static ProxyState getFTPProxyState() {
        return ftpProxyState;
    }
    
    public static URLConfiguration getURLConfiguration() {
        return urlConfiguration;
    }
        
    public static AllURLList getAllURLList() {
        return allURLList;
    }

    public static URLList getDefaultURLList() {
        return allURLList.getDefaultURLList();
    }
        
    public static MessageQueue getMessageQueue() {
        return messageQueue;
    }
        
    public static AccessURL getAccessURL() {
        return accessURL;
    }
        
    public static UserAccessURL getUserAccessURL() {
        return userAccessURL;
    }
        
    public static BookmarkData getBookmarkData() {
        return bookmarkData;
    }
        
}
