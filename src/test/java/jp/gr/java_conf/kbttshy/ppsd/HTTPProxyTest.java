package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fetching through the cache, revalidation, POST bodies and Range continuation. */
public class HTTPProxyTest {

    static Origin origin;

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        start();
    }

    /** Waits until ppsd has written the cache header of a page (it does so after answering). */
    static String cachedHeader(String path) throws Exception {
        File header = new File(cacheFile(origin.port, path) + ".header");
        for (int i = 0; i < 100 && !(header.exists() && read(header).contains("Access-Counter")); i++) {
            Thread.sleep(50);
        }
        return read(header);
    }

    @Test
    public void getIsCachedAndAnsweredFromCache() throws Exception {
        origin.page("/a.html", "text/html; charset=ISO-8859-1", "<html><title>Page A</title>body A</html>");
        String answer = get(origin.url("/a.html"));
        assertEquals("HTTP/1.1 200 OK", statusLine(answer));
        assertEquals("<html><title>Page A</title>body A</html>", body(answer));
        assertTrue(cachedHeader("/a.html").contains("\r\n\r\nPPSD PageInformation/1.0\r\nTitle: Page A\r\n"));
        assertEquals("<html><title>Page A</title>body A</html>", read(cacheFile(origin.port, "/a.html")));
        assertEquals("<html><title>Page A</title>body A</html>", body(get(origin.url("/a.html"))));
        assertEquals(1, origin.count("/a.html"));
    }

    @Test
    public void noCacheRevalidatesWithIfModifiedSince() throws Exception {
        String date = "Mon, 01 Jan 2001 00:00:00 GMT";
        origin.page("/m.txt", "text/plain", "old", "Last-Modified", date);
        get(origin.url("/m.txt"));
        cachedHeader("/m.txt");
        origin.page("/m.txt", "text/plain", "new", "Last-Modified", date);
        String answer = get(origin.url("/m.txt"), "Pragma: no-cache\r\n");
        assertEquals("old", body(answer));
        assertEquals(2, origin.count("/m.txt"));
        assertTrue(origin.requests.get(origin.requests.size() - 1).contains("If-modified-since=[" + date + "]"));
    }

    @Test
    public void unreachableHostWithoutCacheGives500() throws Exception {
        String answer = get("http://127.0.0.1:" + freePort() + "/gone.html");
        assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(answer));
        assertTrue(answer.contains("<H1>500 "));
    }

    @Test
    public void postBodiesAreCachedByDigest() throws Exception {
        origin.page("/form", "text/plain", "posted");
        for (String data : new String[] {"a=1", "a=2"}) {
            String answer = request(port, "POST " + origin.url("/form") + " HTTP/1.0\r\nContent-Length: 3\r\n\r\n" + data);
            assertEquals("posted", body(answer));
        }
        String[] names = {};
        for (int i = 0; i < 100 && names.length < 2; i++, Thread.sleep(50)) {
            names = cacheFile(origin.port, "/").list((dir, name) -> name.matches("formPOST-?\\d+"));
        }
        assertEquals(2, names.length);
        assertEquals(2, origin.count("/form"));
    }

    @Test
    public void partialCacheIsContinuedWithRange() throws Exception {
        origin.server.createContext("/part", exchange -> {
            origin.requests.add("RANGE " + new java.util.HashMap<>(exchange.getRequestHeaders()));
            byte[] rest = "world".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Range", "bytes 5-9/10");
            exchange.sendResponseHeaders(206, rest.length);
            exchange.getResponseBody().write(rest);
            exchange.close();
        });
        File body = cacheFile(origin.port, "/part");
        write(body, "hello");
        write(new File(body + ".header"), "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 10\r\nETag: \"e1\"\r\n\r\n");
        String answer = get(origin.url("/part"));
        assertEquals("helloworld", body(answer));
        String sent = origin.requests.get(origin.requests.size() - 1);
        assertTrue(sent, sent.contains("Range=[bytes=5-]") && sent.contains("If-match=[\"e1\"]"));
        assertEquals("10", header(answer, "Content-Length"));
        assertTrue(cachedHeader("/part").startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("helloworld", read(body));
    }
}
