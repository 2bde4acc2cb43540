/*
 * A standard PPSD service for local files whose security check accepts every socket. getResponse
 * is synchronized; when no response is held, it reads the current request's request line, then
 * returns the held response.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.Socket;

import jp.gr.java_conf.kbttshy.net.Request;

/**
 * ローカルファイルシステム用サービスを行う。
 *
 */
public class LocalFileServerService
    extends HTTPProxyStandardServerService
{
    private Response response;

    public LocalFileServerService(Socket socket) {
        super(socket);
    }

    public LocalFileServerService() {
    }

    protected boolean securityCheckOk(Socket socket) {
        return true;
    };

    synchronized public Response getResponse() {
        if (response == null) {
            Request request = getRequest();
            request.getRequestLine();
        }
        return response;
    }
}
