/*
 * Abstract contract for PPSD proxy back ends: a request is handed in, the response is read through
 * getResponseOut, and close releases it.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;

import jp.gr.java_conf.kbttshy.net.Request;
import jp.gr.java_conf.kbttshy.net.ServerService;

/**
 * PPSDで使用するHTTPProxyのインターフェイス。
 */
public abstract class HTTPProxyServerService extends ServerService {

    protected abstract void in(Request request);

    /**
     * 後始末
     **/
    protected abstract void close() throws IOException;

    protected abstract ResponseOut getResponseOut();
}
