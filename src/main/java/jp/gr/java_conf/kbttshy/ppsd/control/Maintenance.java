/*
 * Deletes cached files, or sets or clears their fixed flag, for files chosen in a form, then
 * redirects the browser to the DirDisplay listing for the base path. All work happens in the
 * constructor. It sets the redirect Location from base and reads perform, then walks the remaining
 * parameters, whose first letter marks a target file (D), a fix request (F) or an unfix request
 * (H). It calls HTTPFile for each usable name and skips any path containing a .. segment. The body
 * is only a short moved notice, and its length is known after getBodyInputStream runs.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;
import jp.gr.java_conf.kbttshy.ppsd.URLList;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;

/**
 * キャッシュファイルの削除・固定設定を行うクラス
 */

public class Maintenance
    extends LocalResponseOut {

    /**
     * ResponseHeader を保持します。
     * 通常は、このオブジェクトを返します。
     */
    private ResponseHeader responseHeader;
    private ResponseOut responseOut;



    /**
     * コンストラクタ
     *
     * @param	prop	PPSDProperties  設定情報
     *		request	PPSDRequest  URL 情報
     */
    public Maintenance(PPSDProperties prop, PPSDRequest request) {
        this.prop = prop;
        this.request = request;


        responseHeader = new ResponseHeader(ResponseStatus.MOVEDTMP);


        // 必ずゲットがかかるため
        setNoCache();

        Properties parametersProp = request.getPPSDParametersProperties();
        if (parametersProp != null) {
            String base = parametersProp.getProperty("base");
            String dirDisplayURL = "http://" + prop.getServerAddress() + ":" +
                prop.getPortNo() + "/cgi-bin/DirDisplay.class";


            // A missing base becomes the text "null" in the query, because string concatenation
            // turns null into "null".
            setLocation(dirDisplayURL+"?pointer="+base);

            // base and perform are removed so that the loop below sees only file keys.
            parametersProp.remove("base");



            // HTTPFile の基本実行
            String perform = parametersProp.getProperty("perform");
            parametersProp.remove("perform");

            // D: 対象ファイル、F: 固定指定、H: 固定解除指定
            Enumeration enumeration = parametersProp.propertyNames();
            while(enumeration.hasMoreElements()){
                String name = null;
                boolean fixedFlag = false;
                String key = (String)enumeration.nextElement();
                // A D key names a file directly; fixedFlag stays false, which matters only when
                // perform is Fix.
                if (key.charAt(0)== 'D') {
                    name = parametersProp.getProperty(key);
                } else if(key.charAt(0)== 'F') {
                    fixedFlag = true;
                    // F and H keys pair by their suffix, such as F3 with H3. If both are present,
                    // each sees the other and both are skipped, leaving that file as it was; F3
                    // alone fixes the file and H3 alone unfixes it.
                    String hKey = "H"+key.substring(1);
                    if (parametersProp.get(hKey) == null) {
                        name = parametersProp.getProperty(key);
                    }
                } else if(key.charAt(0)== 'H') {
                    fixedFlag = false;
                    String fKey = "F"+key.substring(1);
                    if (parametersProp.get(fKey) == null) {
                        name = parametersProp.getProperty(key);
                    }
                }
                // Keys with any other first letter, and paired F/H keys, leave name null and are
                // skipped.
                if (name == null) {
                    continue;
                }
                // A .. segment in either part skips the file, for example base a/../b or name
                // ../x.
                if (hasParentSegment(base) || hasParentSegment(name)) {
                    continue;
                }
                HTTPFile httpFile = null;
                // With no base, the name followed by ":/" forms the path; for example, name C
                // gives C:/. Otherwise base and name are joined with a slash.
                if (base == null || base.equals("")) {
                    httpFile = HTTPFile.getHTTPFile(name + ":/");
                } else {
                    httpFile = HTTPFile.getHTTPFile(base+"/"+name);
                }

                if (httpFile == null) {
                    continue;
                }
                // Any other perform value, or none, leaves files untouched, but the redirect set
                // above still happens.
                if ("Delete".equals(perform)) {
                    httpFile.delete();
                } else if ("Fix".equals(perform)) {
                    httpFile.setFixed(fixedFlag);
                }
            }
        }
    }

    /**
     * パスに親ディレクトリ参照 ("..") の要素が含まれるかを判定します。
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        // The regex splits on either slash or backslash, so a\..\b is caught as well as a/../b.
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getResponseHeader()
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyInputStream()
     */
    public InputStream getBodyInputStream() {
        StringBuffer message = new StringBuffer("");
        message.append("<HTML><HEAD><TITLE>302</TITLE></HEAD><BODY><BR>");
        message.append("<H1>Moved Temporarily</H1>");

        message.append(this.bodySignature());

        byte[] byteMessage = (new String(message)).getBytes();
        // bodyLength counts bytes in the platform default charset and stays 0 until this method
        // runs.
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
    private PPSDProperties prop;
    private PPSDRequest request;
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
