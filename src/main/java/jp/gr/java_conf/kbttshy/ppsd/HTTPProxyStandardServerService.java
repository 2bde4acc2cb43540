/*
 * Base class for PPSD proxy services whose subclasses supply getResponse. A request arrives either
 * parsed from a stream or handed in directly, and getRequest returns it. out writes the response
 * to a stream. getResponseOut and close work from the same getResponse, and each of them calls it
 * anew.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Request;

/**
 * PPSD用のHTTPプロキシサーバ。
 * <P>
 * このクラスのgetResponseメソッドを定義し、PPSDの動作を追加する。
 * </P>
 */
public abstract class HTTPProxyStandardServerService extends HTTPProxyServerService
{
    private Socket socket;
    private boolean runningFlag = true;
    private Request request;

    public HTTPProxyStandardServerService() {
    }

    public HTTPProxyStandardServerService(Socket socket) {
        this.socket = socket;
    }

    final public Socket getSocket() {
        return socket;
    }

    public void sendOpenningMessage(OutputStream out) {
    }

    final public boolean isRunning() {
        return runningFlag;
    }

    final public void in(InputStream in) throws IOException {
        request = new Request(in);
    }

    final public void in(Request request) {
        this.request = request;
    }

    final public Request getRequest() {
        return request;
    }

    public abstract Response getResponse();

    /**
     * Errors are printed with the request line instead of being thrown. runningFlag drops to false
     * whether or not writing succeeded, and a null response writes nothing.
     */
    final public void out(OutputStream out) {
        try {
            Response res = getResponse();
            if (res != null) {
                res.out(out);
            }
        } catch (Exception e) {
            System.err.println("Error:" + request.getRequestLine());
            e.printStackTrace();
        }
        runningFlag = false;
    }

    /**
     * Returns null when getResponse gives no response.
     */
    final public ResponseOut getResponseOut() {
        Response res = getResponse();
        if (res == null) {
            return null;
        }
        return res.getResponseOut();
    }

    final public void close() throws IOException {
        getResponseOut().close();
    }
}
