/*
 * Serves the user's URL access history as a page produced by the history list that
 * PermanentObject.getUserAccessURL() returns. Both the body and its length are asked of that list
 * object, and only the signature and an optional targetFrame parameter are passed to it; this
 * class keeps no other state.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.PermanentObject;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;

/**
 *  ユーザーのアクセス URL Historyを 処理するクラスだよ
 */

public class LogHistory
    extends LocalResponseOut {

    /**
     * ResponseHeader を保持します。
     * 通常は、このオブジェクトを返します。
     */
    private ResponseHeader responseHeader;


    /**
     * コンストラクタ
     *
     * @param	prop	PPSDProperties  設定情報
     *		request	PPSDRequest  URL 情報
     */
    public LogHistory(PPSDProperties prop, PPSDRequest request) {
        this.prop = prop;
        this.request = request;
        responseHeader = new ResponseHeader(ResponseStatus.OK);
        setNoCache(); // 必ずゲットがかかるため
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
    public InputStream getBodyInputStream() throws IOException{

        // Keeps its initial value only when the request has no parameters. If parameters exist but
        // lack targetFrame, getProperty returns null, and that null is what getInputStream
        // receives.
        String targetFrame = "";
        Properties parametersProp;
        parametersProp = request.getPPSDParametersProperties();
        if (parametersProp != null){
            targetFrame = parametersProp.getProperty("targetFrame");
        }

        return getURLList().getInputStream(targetFrame,this.bodySignature());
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
    public void close() {

    }
    private PPSDProperties prop;
    private PPSDRequest request;

    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyLength()
     */
    public long getBodyLength() {
        // The length is read from the history list separately from the body, through the same
        // accessor as getBodyInputStream.
        return getURLList().getInputLength();
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.PPSDSource#getURLList()
     */
    public URLList getURLList() {
        // Uses the same accessor from which Forwarder reads its default location and to which it
        // records pointer moves.
        return PermanentObject.getUserAccessURL();
        }

}
