/*
 * Serves a local page for shutting down the PPSD process. The constructor reads the request
 * parameters and, when the action parameter equals "Exit" (the only entry of action), ends the JVM
 * with status 0 at once. Otherwise getBodyInputStream builds an HTML form that submits back to
 * /cgi-bin/Exit.class with one radio button per action. bodyLength is set only inside
 * getBodyInputStream, so getBodyLength returns 0 until the body has been built.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.PPSDRequest;
import jp.gr.java_conf.kbttshy.ppsd.ResponseHeader;
import jp.gr.java_conf.kbttshy.ppsd.URLList;

/**
 *  PPSD の終了を行うクラスです。
 */

public class Exit
    extends LocalResponseOut {

    /**
     *  ResponseHeader を保持します。 常に、このオブジェクトを返します。
     */
    private ResponseHeader responseHeader;

    /**
     *  コンストラクタ
     */
    public Exit(PPSDProperties prop, PPSDRequest request) {
        this.prop = prop;
        this.request = request;
        responseHeader = new ResponseHeader(ResponseStatus.OK);
        setNoCache();

        parametersProp = request.getPPSDParametersProperties();
        if ((parametersProp != null) && (parametersProp.getProperty("action") != null)
            && parametersProp.getProperty("action").equals(action[0])) {
            // Ends the whole process during request handling, so the constructor never returns and
            // no response is produced for this request; status 0 signals a normal exit.
            System.exit(0);
        }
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
        boolean actionFlg = false;
        StringBuffer message = new StringBuffer("");
        message.append("<HTML><HEAD>\r\n");
        message.append("<TITLE>PPSD Exit</TITLE>\r\n");
        message.append("</HEAD><BODY><BR>");
        message.append("<H1>PPSD Exit</H1>");

        message.append("<FORM NAME=\"Exit\" ACTION=\"/cgi-bin/Exit.class\" METHOD=\"get\">");
        // Adds one radio button per entry of action. The entry equal to the submitted action
        // parameter is pre-checked and sets actionFlg, which adds the "Exit start!" line.
        for (int i=0;i<action.length;i++){
            message.append("<INPUT TYPE=\"radio\" NAME=\"action\" VALUE=\""+action[i]+"\"");
            if ((parametersProp!=null) && (parametersProp.getProperty("action")!=null) &&
                 parametersProp.getProperty("action").equals(action[i])) {
                actionFlg = true;
                message.append(" CHECKED");
            }
            message.append("> "+action[i]+"?");
            message.append("<br>");
        }
        message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">");
        message.append("</form>");
        if (actionFlg) message.append("Exit start!");

        message.append(this.bodySignature());

        // getBytes() uses the platform default charset, so bodyLength counts encoded bytes rather
        // than characters; for example, a page of 500 ASCII characters gives 500.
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
    private PPSDProperties prop;
    private PPSDRequest request;
    private Properties parametersProp;
    private long bodyLength;
    /**
     * Holds the accepted action values. The constructor compares the parameter only with
     * action[0], while the form lists each entry.
     */
    private final String[] action =
        {"Exit"};

    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyLength()
     */
    public long getBodyLength() {
        return bodyLength;
    }
    /**
     * @see jp.gr.java_conf.kbttshy.ppsd.PPSDSource#getURLList()
     */
    public URLList getURLList() {
        return null;
    }

}
