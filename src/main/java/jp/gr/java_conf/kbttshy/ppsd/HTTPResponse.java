/*
 * Fetches a response for a PPSD request from a chosen back-end service, adjusting the request
 * first from the cache. A partially cached body gets a range request, and a valid GET gets the
 * cache's Last-Modified as If-Modified-Since. The constructor does all the network work;
 * afterwards isValid tells whether a header and body stream are ready. A 206 reply is joined to
 * the cached prefix. A 304 the client did not ask for closes the connection, and errors are logged
 * and leave the object invalid.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import jp.gr.java_conf.kbttshy.net.ResponseStatus;
import jp.gr.java_conf.kbttshy.ppsd.control.PPSDControlServerService;
import jp.gr.java_conf.kbttshy.ppsd.io.HTTPFile;
import jp.gr.java_conf.kbttshy.ppsd.noresponse.NoResponseServerService;

/**
 * HTTPのレスポンスを取得するクラス。
 * HTTPリクエストを元にし、サーバーへ接続し、内容を取得する。<BR>
 * 部分取得の場合は、Cacheの内容に続けて読み込みを行う。
 *
 */
public class HTTPResponse extends NetResponse {
    private ResponseHeader responseHeader;
    /**
     * Set true only at the end of a constructor that got a usable reply.
     */
    private boolean validFlg = false;
    private HTTPProxyServerService serverService;
    private InputStream bodyInputStream;
    /**
     * Raw server stream; for a 206 it is the tail behind the cached prefix, otherwise the same
     * object as bodyInputStream.
     */
    private BufferedInputStream serverInput;

    public HTTPResponse(PPSDProperties prop, PPSDRequest request, Cache cache) {
        super(prop, request, cache);

        // 途中までのキャッシュがある場合は、続きを要求する
        HTTPFile httpFile = request.getHTTPFile();
        // A partial cached body is continued only when the cache header was read, the cached
        // Content-Length exceeds the stored body, and an ETag exists. The range request is built
        // from the cached body length.
        if (httpFile.exists()) {
            if (cache.getResponseHeader() != null) {
                if (cache.getContentLength() > httpFile.getBodyLength()) {
                    if (cache.getETag() != null) {
                        request.setIfMatch(cache.getETag());
                        request.setRange((int)cache.getBodyLength());
                    }
                }
            }
        }

        // The client's own date is saved before clearing, because the header is then rewritten
        // from the cache. The saved value later decides whether a 304 goes back to the client.
        Date ifModifiedSinceDate = request.getIfModifiedSinceDate();
        request.clearIfModifiedSince();
        // Only a valid cache and a GET get the cache's date; an empty Last-Modified sends none, so
        // the request carries no If-Modified-Since.
        if (cache.isValid() && request.getMethod().equals("GET")) {
            String cacheLastModified = cache.getLastModified();
            if (!cacheLastModified.equals("")) {
                request.setIfModifiedSince(cacheLastModified);
            }
        }

        // getServerConnectInputStream also sets serverService, which the 304 path below and close
        // rely on.
        try {
            // Proxyへリクエストを送って、レスポンスを得る
            serverInput = getServerConnectInputStream(request);
            // レスポンスヘッダの解析。
            responseHeader = new ResponseHeader(serverInput);

            if (getStatusCode() == ResponseStatus.NOTMODIFIED) {
                // A 304 caused only by our own condition, or one to the cache's date when the
                // client's date is older, closes the connection and leaves validFlg false. A 304
                // the client asked for is passed on as is.
                Date sentDate = request.getIfModifiedSinceDate();
                // sentDate is read after the rewrite above. Returning here leaves bodyInputStream
                // null and validFlg false.
                if (ifModifiedSinceDate == null
                    || (sentDate != null && ifModifiedSinceDate.before(sentDate))) { //ユーザが指定した場合は本来のレスポンスを返す。
                    serverService.close();
                    serverInput.close();
                    return;
                }
            }

        } catch (ResponseErrorException e) {
            // Failures are logged, not thrown; validFlg stays false, so callers must check isValid
            // before reading.
            System.err
                .println(
                    "HTTPResponse: response error "
                        + e
                        + ", url = "
                        + request.getURLString());
            System.err.println();
            return;
        } catch (IOException e) {
            System.err
                .println(
                    "HTTPResponse: net access error "
                        + e
                        + ", url = "
                        + request.getURLString());
            return;
        }

        // For 206 Partial Content, partialModify adjusts the header, and the body becomes the
        // cached prefix followed by the server's remainder. For example, 1000 cached bytes plus a
        // 2000-byte reply read as one 3000-byte stream.
        if (getStatusCode() == ResponseStatus.PARTIALCONTENT) {
            responseHeader.partialModify();
            bodyInputStream =
                new BufferedInputStream(new SequenceInputStream(cache.getBodyInputStream(), serverInput));
        } else {
            bodyInputStream = serverInput;
        }
        validFlg = true;
    }

    /**
     * Picks the service, hands it the request and wraps its response stream; the service is kept
     * in serverService for later closing.
     */
    private BufferedInputStream getServerConnectInputStream(PPSDRequest request) throws IOException {
        serverService = getConnectServerService(request);
        serverService.in(request);
        return new BufferedInputStream(serverService.getResponseOut().getInputStream());
    }

    /**
     * The checks run in order, so the fixed no-response host wins over a control request; every
     * other request goes to SimpleHTTPProxyServerService.
     */
    private HTTPProxyServerService getConnectServerService(PPSDRequest request) {
        ProxyState proxyState = request.getProxyState();

        // 応答なし用のホストがプロキシに設定されている場合
        if (proxyState.isProxySet() && proxyState.getHostName().equals("noresponse.example")) {
            return new NoResponseServerService();
        }
        if (request.isPPSDControlRequest()) {
            return new PPSDControlServerService(true, prop);
        }

        return new SimpleHTTPProxyServerService();
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public boolean isValid() {
        return validFlg;
    }

    /**
     * IOExceptions from closing an already closed service or stream are swallowed, so close can be
     * called more than once; super.close runs in either case.
     */
    public void close() throws IOException {
        try {
            serverService.close();
            serverInput.close();
        } catch (IOException e) { //何度もcloseした場合への対策。
        }
        super.close();
    }

    public URLList getURLList() {
        return null;
    }

    public InputStream getNetInputStream() {
        return bodyInputStream;
    }
}
