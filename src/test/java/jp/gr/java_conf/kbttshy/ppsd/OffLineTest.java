/*
 * Checks offLineMode: a page fetched once while online is answered from the cache once offline. An
 * uncached page gets a 502 page with Forwarder and reserveListFile forms. The upstream proxy sees
 * only the first request.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * offLineMode through the Mode page. 127.0.0.1 is a local host, which ppsd still reaches when
 * offline, so the page is fetched as http://offline.example/ through the origin as upstream proxy.
 */
public class OffLineTest {

    @Test
    public void offLineAnswersFromCacheElse502() throws Exception {
        Origin origin = new Origin();
        // The Origin acts as upstream proxy, and its "/" context matches the path of the absolute
        // offline.example URL.
        start("proxySet=true", "proxyHost=127.0.0.1", "proxyPort=" + origin.port);
        origin.page("/p.html", "text/html", "cached page");
        assertEquals("cached page", body(get("http://offline.example/p.html")));
        cachedHeader(new File(home, "data/http/offline.example/p.html"));
        String mode = get("http://proxy-control.example:" + port + "/cgi-bin/Mode.class?offLineMode=true"
                + "&cacheSaveMode=true&dirDisplayNoCacheMode=true&addressCheckMode=true&tmpBufferMemoryMode=true"
                + "&directorySortMode=true&alternativeProxy=&ftpAlternativeProxy=");
        assertTrue(mode.contains("NAME=\"offLineMode\" VALUE=\"true\" CHECKED"));
        assertEquals("cached page", body(get("http://offline.example/p.html")));
        String none = get("http://offline.example/none.html");
        assertEquals("HTTP/1.0 502 Bad Gateway", statusLine(none));
        assertTrue(none.contains("cgi-bin/Forwarder.class") && none.contains("NAME=\"reserveListFile\""));
        // Only the online fetch reached the upstream.
        assertEquals(1, origin.requests.size());
    }
}
