/*
 * Answers with a MOVEDTMP redirect whose Location is computed from request parameters, so the
 * browser fetches the target directly. The constructor starts from the last URL in the user access
 * history held by PermanentObject. The pointer (with optional base), action and filter parameters
 * then rewrite it in that order, and each consumed parameter is removed so later steps see only
 * what remains. A savemode parameter stores the final location in a static field shared by all
 * instances, and a later action=Default redirects straight to it. The body is a short HTML notice
 * whose length is known only after getBodyInputStream.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;
import jp.gr.java_conf.kbttshy.ppsd.URLList;
import jp.gr.java_conf.kbttshy.ppsd.URLLogData;

/**
 * URLチェックを行い実URLをセットして302を返す Proxyモジュールでキャッシュしたくない URL は
 * /cgi-bin/Forwarder.class?pointer=www.service.yahoo.co.jp
 * などのように キャッシュを扱うpointer をパラメータとして渡します。
 * Proxyモジュールはこの URL をキャッシュせずに Forwarderを利用して302で URLを返して、
 * ブラウザ側で 実チャンネルを利用します。
 * また、ユーザーから指定された URL をパラメータから取り出して 302で URLを返す
 */

public class Forwarder
    extends LocalResponseOut {

    private PPSDProperties prop;
    private PPSDRequest request;
    /**
     *  savemode 指定時に保存され、action=Default の時のリンク先となるシステム共通の変数です。
     */
    private static String saveLocation; 
    
    /**
     * パラメータ名
     */
    static final String TAG_POINTER = "pointer";
    /**
     * Parameter names read by the constructor. Each one is removed from the request Properties
     * once used, because filterEdit copies every remaining entry into the query string.
     */
    static final String TAG_BASE    = "base";
    static final String TAG_ACTION  = "action";
    static final String TAG_FILTER  = "filter";
    static final String TAG_SAVEMODE  = "savemode";

    /**
     * ResponseHeader を保持します。
     * 常に、このオブジェクトを返します。
     */
    private ResponseHeader responseHeader;
    private ResponseOut responseOut;

    /**
     * コンストラクタ
     *
     * @param	prop	PPSDProperties  設定情報
     *		request	PPSDRequest  URL 情報
     */
    public Forwarder(PPSDProperties prop, PPSDRequest request) {
        this.prop = prop;
        this.request = request;
        responseHeader = new ResponseHeader(ResponseStatus.MOVEDTMP);

        boolean saveModeFlag = false;
        // Default destination when no parameter changes it.
        String location = PermanentObject.getUserAccessURL().getLastURL();
        Properties parametersProp = request.getPPSDParametersProperties();

        if (parametersProp != null) {
            String action = parametersProp.getProperty(TAG_ACTION);
            if (action != null) {
                // Removed before the Default shortcut, so the action parameter never reaches
                // filterEdit's query.
                parametersProp.remove(TAG_ACTION);
                // Default takes this shortcut only after an earlier savemode request stored a
                // location. Otherwise it falls through, and actionEdit sends it to the Bookmark
                // page.
                if (action.equals("Default") && (saveLocation != null)){                   
                    setLocation(saveLocation);
                    return;
                }
            }

            String saveMode = parametersProp.getProperty(TAG_SAVEMODE);
            if (saveMode != null) {
                parametersProp.remove(TAG_SAVEMODE);
                saveModeFlag = true;
            }

            String pointer = parametersProp.getProperty(TAG_POINTER);
            if (pointer != null) {
                parametersProp.remove(TAG_POINTER);
                location = pointerEdit(pointer,parametersProp,location);
            }
            if (action != null) {
                location = actionEdit(action,parametersProp,location);
            }
            String filter = parametersProp.getProperty(TAG_FILTER);
            if (filter != null) {
                parametersProp.remove(TAG_FILTER);
                location = filterEdit(filter,parametersProp,location);
            }
        }
        // Saved after all edits, so the stored value is the final redirect target, including any
        // filter query.
        if (saveModeFlag){
            saveLocation = location;
        }
        setLocation(location);
    }
    private String pointerEdit(String pointer, Properties parametersProp,String location){
        String base = parametersProp.getProperty(TAG_BASE);
        if (base == null){
            location = pointer;
        }else{
            try {
                location = (new URL((new URL(base)), pointer)).toString();
            } catch (MalformedURLException e) {
                location = pointer;
            }
            parametersProp.remove(TAG_BASE);
        }
        PermanentObject.getUserAccessURL().lastMove( new URLLogData(location));
        return location;
    }

    private String actionEdit(String action, Properties parametersProp,String location){
        StringBuffer parameterString = new StringBuffer();
        String targetFrame = parametersProp.getProperty("targetFrame");
        if (targetFrame != null) {
            parametersProp.remove("targetFrame");
            parameterString.append("?targetFrame=" + targetFrame);
        }

        if (action.equals("DirDisplay")){
            location = "http://" + prop.getServerAddress() + ":" + prop.getPortNo()
                      +"/cgi-bin/DirDisplay.class" + "?" + TAG_POINTER + "="+
                PermanentObject.getUserAccessURL().getLastURLForDirDisplay() ;
        }else if (action.equals("LogHistory")){
            location = "http://" + prop.getServerAddress() + ":" + prop.getPortNo()
                      +"/cgi-bin/LogHistory.class" + parameterString;
        }else if (action.equals("Bookmark") || action.equals("Default")){
            location = "http://" + prop.getServerAddress() + ":" + prop.getPortNo()
                      +"/cgi-bin/Bookmark.class" + parameterString;
        }else if (action.equals("ReserveList")){
            location = "http://" + prop.getServerAddress() + ":" + prop.getPortNo()
                      +"/cgi-bin/ReserveList.class" + parameterString;
        }
        return location;
    }

    /**
     * Appends the connect string, the HTML action string, ?action= with the filter, and then each
     * remaining parameter as &key=value. Values are encoded with the one-argument
     * URLEncoder.encode, which uses the platform default charset. Key order follows Properties
     * enumeration, which has no fixed order.
     */
    private String filterEdit(String filter, Properties parametersProp,String location){
        StringBuffer parameterString = new StringBuffer();
        parameterString.append(prop.getOffLinePriorityConnectString());
        parameterString.append(prop.getHtmlActionString());
        parameterString.append("?action="+filter);

        Enumeration e = parametersProp.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            parameterString.append("&");
            String value = parametersProp.getProperty(key);
            parameterString.append(key + "=" + URLEncoder.encode(value));
        }
        return location+  parameterString;
    }

    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getResponseHeader()
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }
    /**
     * HTMLで移動通知の内容を返す
     *
     * @return  ダミー内容を含む byte[] の InputStream
     */
    public InputStream getBodyInputStream() {
        StringBuffer message = new StringBuffer("");
        message.append("<HTML><HEAD><TITLE>302</TITLE></HEAD><BODY><BR>");
        message.append("<H1>Moved Temporarily</H1>");

        message.append(this.bodySignature());

        // bodyLength is the byte count in the platform default charset and is set only here, so
        // getBodyLength returns 0 until the body is built.
        byte[] byteMessage = (new String(message)).getBytes();
        this.bodyLength = byteMessage.length;
        return new ByteArrayInputStream(byteMessage);
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#isValid()
     */
    public boolean isValid() {
        return true;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#close()
     */
    public void close() throws IOException {

    }

    private long bodyLength;
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyLength()
     */
    public long getBodyLength() {
        return this.bodyLength;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.PPSDSource#getURLList()
     */
    public URLList getURLList() {
        return null;
    }

}
