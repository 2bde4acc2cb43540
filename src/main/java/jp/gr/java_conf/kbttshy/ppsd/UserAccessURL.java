/*
 * Keeps a bounded, newest-first history of pages the user accessed, starting with one fixed start
 * page. subPut admits only GET entries not already present that are either HTML with an OK status
 * or any entry with a non-OK status, dropping the last entry when full and inserting the new one
 * at index 0. lastMove brings an entry already in the history to the front. lastURLForDirDisplay
 * separately follows the most recent front entry that is not this server's DirDisplay CGI URL.
 * Editing, selection and saving do nothing.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;

public class UserAccessURL extends ExtendURLItemCollection implements URLList {

    private int size;
    private Vector logHistory = new Vector();
    /**
     * Set in the constructor so getLastURLForDirDisplay has a value from the start; reset does not
     * clear it.
     */
    private URLItemWrapper lastURLForDirDisplay;
    
    public UserAccessURL(PPSDProperties prop, int size) {

        super(prop);
        this.size = size;

        // 初期URLページをアクセス履歴に登録(アクセス履歴とDirDisplayで使用)
        try {
            // Failing to create the start page is turned into PPSDProgramErrorException, so
            // construction never leaves the history empty.
            lastURLForDirDisplay = new URLItemWrapper(new AutoDownload(prop, "http://www.software-home.example/ppsd/index.html"));
            logHistory.insertElementAt(lastURLForDirDisplay, 0);
        } catch(IOException e) {
            throw new PPSDProgramErrorException("UserAccessURL: first page missed . urlString = " + "http://www.software-home.example/ppsd/index.html");
        }

    }

    public synchronized void subPut(URLItemWrapper urlItemWrapper) {
        
        // substanceを追加
        if(check(urlItemWrapper)) {
            // With size 3 and three entries, index 2 (the oldest) is removed and the new entry
            // goes in at index 0, so the count stays 3.
            if(logHistory.size() >= size) {
                //要素数の最大値は、[size]までとする
                logHistory.removeElementAt(size-1);
            }
            lastPut(urlItemWrapper);
        }
    }

    private boolean check(URLItem urlItem) {
        //"HEAD"や"POST"などのメソッドはlistに追加しない
        if(!urlItem.getMethod().equals("GET")) {
            return false;
        }
        //同じURLの要素が既にある場合は追加しない
        if(logHistory.indexOf(urlItem) != -1) {
            return false;
        }
        // 内容が「text/html」ファイルもしくは何らかのエラーが発生したファイル
        if((urlItem.getResponseStatus() == ResponseStatus.OK) && urlItem.getContentType().isTextHtml()) {
            return true;
        } else if(urlItem.getResponseStatus() != ResponseStatus.OK) {
            // 内容が「text/html」ファイルもしくは何らかのエラーが発生したファイル
            return true;
        } else {
            return false;
        }
         
    }
    
    public synchronized void lastMove(URLItem urlItem) {

        // last move

        URLItemWrapper urlItemWrapper;
        // A plain URLItem is wrapped only so that indexOf can match it; the stored instance found
        // at that index is the one moved.
        if(urlItem instanceof URLItemWrapper) {
            urlItemWrapper = (URLItemWrapper) urlItem;
        } else {
            urlItemWrapper = new URLItemWrapper(urlItem);
        }

        int i;
        if((i = logHistory.indexOf(urlItemWrapper)) == -1) {
        //履歴に無い場合は何もしない
            return;
        }

        urlItemWrapper = (URLItemWrapper) logHistory.elementAt(i);
        logHistory.removeElementAt(i);
        lastPut(urlItemWrapper);
    }

    private void lastPut(URLItemWrapper urlItemWrapper) {
        logHistory.insertElementAt(urlItemWrapper, 0);
        //DirDisplayのURLでない場合は、保持する
        if(!urlItemWrapper.getURLString().startsWith(new StringBuffer().append("http://").append(prop.getServerAddress()).append(":").append(prop.getPortNo()).append("/cgi-bin/DirDisplay.class").toString())) {
            lastURLForDirDisplay = urlItemWrapper;
        }
    }

    public boolean subExist(URLItemWrapper urlItemWrapper) {

        if(logHistory.indexOf(urlItemWrapper) == -1) {
            return false;
        } else {
            return true;
        }
        
    }

    public Enumeration elements() {
        return logHistory.elements();
    }

    /**
     * Index 0 holds the newest entry; Vector.firstElement throws NoSuchElementException once reset
     * has emptied the history.
     */
    public URLItemWrapper lastElement() {
        return (URLItemWrapper) logHistory.firstElement();
    }

    public String getURLListCode() {
    	return "LogHistory";
    }

    public PPSDRequest getOriginalRequest() {
        return null;
    }

    /**
     * Only the history is cleared; lastURLForDirDisplay keeps its previous value.
     */
    public void reset() {
        logHistory = new Vector();
    }

    //修正、保存は処理されないものとする
    public void selectURL() {
        return;
    }
    
    
    public void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown) {
        return;
    }

    public boolean save() {
        return false;
    }

    public String getLastURL() {
        return lastElement().getURLString();
    }

    public String getLastURLForDirDisplay() {
        return lastURLForDirDisplay.getURLString();
    }

}
