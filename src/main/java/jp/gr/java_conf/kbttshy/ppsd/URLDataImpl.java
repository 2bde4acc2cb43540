/*
 * Holds a GET request built from a URL string and fetches it on demand by writing a new
 * PPSDResponse into an output stream that discards everything. The fetch and the cache store
 * happen only as a side effect of that output. getPPSDResponse returns the last response that
 * finished, and null before one has.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;
import jp.gr.java_conf.kbttshy.net.Request;

/**
 * ユーザセションではない GET リクエストを持ち、それを取得してキャッシュに保存する。
 * コンストラクタは HTTPFile にもネットにも触れない。
 */
public abstract class URLDataImpl {

    protected PPSDProperties prop;

    private PPSDRequest ppsdRequest;

    private PPSDResponse ppsdResponse;

    public URLDataImpl(PPSDProperties prop, String urlString, boolean noCacheMode) throws IOException {
        this.prop = prop;
        ppsdRequest = new PPSDRequest(prop, new Request(urlString), false);
        // The no-cache mark is set on the request before any fetch, so every later response built
        // from it sees it.
        if (noCacheMode) {
            ppsdRequest.setNoCache();
        }
    }

    public PPSDRequest getPPSDRequest() {
        return ppsdRequest;
    }

    /**
     * レスポンスを作って捨て先に出力する。これで取得とキャッシュへの保存が行われる。
     */
    public PPSDResponse getRealPPSDResponse() {
        // On IOException the stack trace is printed and the earlier response is kept, so the
        // result can be null or come from an earlier call.
        try {
            PPSDResponse response = new PPSDResponse(prop, ppsdRequest, false);
            response.out(new NullOutputStream());
            // The field is assigned only after out has completed, so a response that failed
            // partway is never stored.
            ppsdResponse = response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ppsdResponse;
    }

    public PPSDResponse getPPSDResponse() {
        return ppsdResponse;
    }
}
