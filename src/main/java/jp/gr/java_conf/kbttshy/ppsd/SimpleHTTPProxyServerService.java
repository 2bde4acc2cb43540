/*
 * Relays one request unchanged to the origin server or the configured proxy, and passes the raw
 * reply back with its status line and header. in() stores the request, and the caller then reads
 * getResponseOut().getBodyInputStream(), which connects, sends the request and returns the
 * socket's input. close() closes that socket. The socket-side hooks at the end do nothing.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.Header;
import jp.gr.java_conf.kbttshy.net.Request;

/**
 * リクエストをサーバ (プロキシが設定されていればそのプロキシ) へそのまま送り、
 * 返ってきたものをステータス行とヘッダも含めてそのまま返す。
 */
public class SimpleHTTPProxyServerService extends HTTPProxyServerService {

    private PPSDRequest request;
    private Socket socket;

    /**
     * Its header is empty and its ResponseHeader is null because the server's reply travels inside
     * the body stream.
     */
    private ResponseOut responseOut = new ResponseOut() {
        /**
         * ヘッダは送られてきたボディの中にあるので、ここでは空にしておく。
         */
        public Header getHeader() {
            // A fresh empty Header is made on each call, so changes made through it don't reach
            // the client.
            return new Header();
        }

        public ResponseHeader getResponseHeader() {
            return null;
        }

        /**
         * 接続してリクエストを送り、サーバからの入力を返す。
         * 接続や送信の失敗は IOException になる。
         */
        public InputStream getBodyInputStream() throws IOException {
            InputStream requestInput;
            ProxyState proxyState = request.getProxyState();
            // With no Host field, one is built: host "example.com" and port 8080 give
            // "example.com:8080", and with no port (-1) just the host name.
            if (request.getHeader().getField("Host").equals("")) {
                request.setHost(request.getPortNo() == -1 ? request.getHostName()
                                : request.getHostName() + ":" + request.getPortNo());
            }
            // ボディはストリームの終わりまで中継するので、接続は1回で閉じてもらう。
            request.getHeader().setField("Connection", "close");
            // Through a proxy, the request goes to the proxy's host and port; otherwise it goes to
            // the request's host on port 80 unless another port is given.
            if (proxyState.isProxySet()) {
                socket = new Socket(proxyState.getHostName(), proxyState.getPortNo());
                requestInput = request.getInputStream();
            } else {
                socket = new Socket(request.getHostName(),
                                    request.getPortNo() == -1 ? 80 : request.getPortNo());
                requestInput = request.getProxyOffInputStream();
            }
            // The whole request is sent before the reply stream is handed back.
            new Relay(requestInput, socket.getOutputStream());
            return socket.getInputStream();
        }

        public long getBodyLength() {
            return 0;
        }

        public boolean isValid() {
            return true;
        }

        public void close() throws IOException {
            // socket is null until getBodyInputStream connects.
            if (socket != null) {
                socket.close();
            }
        }

        public URLList getURLList() {
            return null;
        }
    };

    public void in(Request request) {
        // Must be called before getBodyInputStream, which reads this request; a Request that isn't
        // a PPSDRequest throws ClassCastException.
        this.request = (PPSDRequest) request;
    }

    public ResponseOut getResponseOut() {
        return responseOut;
    }

    public void close() throws IOException {
        responseOut.close();
    }

    // 以下はソケットから受ける場合のもので、このクラスでは使わない。
    protected Socket getSocket() {
        return socket;
    }

    protected boolean securityCheckOk(Socket socket) {
        return true;
    }

    protected void sendOpenningMessage(OutputStream clientOutput) {
    }

    protected boolean isRunning() {
        return false;
    }

    protected void in(InputStream clientInput) {
    }

    protected void out(OutputStream clientOutput) {
    }
}
