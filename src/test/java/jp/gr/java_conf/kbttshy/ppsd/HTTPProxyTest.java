/*
 * Drives a running ppsd over plain sockets against a local Origin server and checks both its
 * answers and the files it leaves in the cache directory under the temporary home. setUp creates
 * one Origin for the whole class and then starts ppsd. Each test registers paths of its own on
 * that Origin, so the per-path request counts and the cache files of one test are not touched by
 * another. Many steps wait on cachedHeader before going on, because ppsd writes the cache only
 * after it has answered.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fetching through the cache, revalidation, POST bodies and Range continuation. */
public class HTTPProxyTest {

    /**
     * Shared by every test; its request log grows over the whole run, so tests either count by
     * path or read the last entry.
     */
    static Origin origin;

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        start();
    }

    @Test
    public void getIsCachedAndAnsweredFromCache() throws Exception {
        origin.page("/a.html", "text/html; charset=ISO-8859-1", "<html><title>Page A</title>body A</html>");
        String answer = get(origin.url("/a.html"));
        assertEquals("HTTP/1.1 200 OK", statusLine(answer));
        assertEquals("<html><title>Page A</title>body A</html>", body(answer));
        // The header file holds a PPSD PageInformation block after the HTTP header, with the title
        // taken from the page's <title>.
        assertTrue(cachedHeader(cacheFile(origin.port, "/a.html")).contains("\r\n\r\nPPSD PageInformation/1.0\r\nTitle: Page A\r\n"));
        assertEquals("<html><title>Page A</title>body A</html>", read(cacheFile(origin.port, "/a.html")));
        assertEquals("<html><title>Page A</title>body A</html>", body(get(origin.url("/a.html"))));
        // The second get was answered from the cache, so the origin saw the path only once.
        assertEquals(1, origin.count("/a.html"));
    }

    @Test
    public void noCacheRevalidatesWithIfModifiedSince() throws Exception {
        String date = "Mon, 01 Jan 2001 00:00:00 GMT";
        origin.page("/m.txt", "text/plain", "old", "Last-Modified", date);
        get(origin.url("/m.txt"));
        // Waits for the first fetch to be fully cached, so the no-cache request below is
        // revalidated against it.
        cachedHeader(cacheFile(origin.port, "/m.txt"));
        origin.page("/m.txt", "text/plain", "new", "Last-Modified", date);
        String answer = get(origin.url("/m.txt"), "Pragma: no-cache\r\n");
        // The origin answers 304 because If-Modified-Since equals its Last-Modified, so ppsd
        // serves the cached "old" although the origin's page now says "new".
        assertEquals("old", body(answer));
        assertEquals(2, origin.count("/m.txt"));
        // HttpServer's Headers store a key with only its first letter upper case, hence
        // If-modified-since in the logged map.
        assertTrue(origin.requests.get(origin.requests.size() - 1).contains("If-modified-since=[" + date + "]"));
    }

    @Test
    public void comparingWithTheCacheLeavesItClosed() throws Exception {
        origin.page("/same.txt", "text/plain", "same");
        File body = cacheFile(origin.port, "/same.txt");
        // Each no-cache fetch raises Access-Counter by one; waiting for value i makes ppsd finish
        // with the cache files before the next round and before the descriptor check.
        for (int i = 1; i <= 4; i++) {
            String counter = "Access-Counter: " + i; // saved after ppsd has compared with the cache
            assertEquals("same", body(get(origin.url("/same.txt"), "Pragma: no-cache\r\n")));
            waitFor(() -> cachedHeader(body).contains(counter));
        }
        // /proc/self/fd lists this JVM's open descriptors on Linux; none may resolve to the cached
        // body file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(body.getCanonicalFile(), fd.getCanonicalFile());
        }
    }

    @Test
    public void clientIfModifiedSinceGets304UnlessTheCacheIsNewer() throws Exception {
        String date = "Tue, 02 Jan 2001 00:00:00 GMT";
        origin.page("/ims.txt", "text/plain", "kept", "Last-Modified", date);
        get(origin.url("/ims.txt"));
        cachedHeader(cacheFile(origin.port, "/ims.txt"));
        String answer = get(origin.url("/ims.txt"), "Pragma: no-cache\r\nIf-Modified-Since: " + date + "\r\n");
        // The client's date equals the cached Last-Modified, so the answer is 304 with no body.
        assertTrue(answer, statusLine(answer).startsWith("HTTP/1.1 304"));
        // An earlier date makes the cache newer than the client's copy, so the full body comes
        // back.
        answer = get(origin.url("/ims.txt"), "Pragma: no-cache\r\nIf-Modified-Since: Mon, 01 Jan 2001 00:00:00 GMT\r\n");
        assertEquals("kept", body(answer));
    }

    @Test
    public void pagesAskedForAtOnceAreCachedWhole() throws Exception {
        // answers is synchronized because the twenty client threads add to it at the same time,
        // forty answers in all.
        List<String> paths = new ArrayList<>(), answers = Collections.synchronizedList(new ArrayList<>());
        List<Thread> clients = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            for (String path : new String[] {"/r" + i + "/s/a.html", "/r" + i + "/s/b.html"}) {
                origin.page(path, "text/html", "page " + path);
                paths.add(path);
                // each asks twice: the second often comes while ppsd still writes the first to the cache
                clients.add(new Thread(() -> {
                    try {
                        answers.add(get(origin.url(path)));
                        answers.add(get(origin.url(path)));
                    } catch (Exception e) {
                        // An exception string has no Content-Length header, so the check below
                        // fails with it as the message.
                        answers.add(e.toString());
                    }
                }));
            }
        }
        clients.forEach(Thread::start);
        for (Thread client : clients) {
            client.join();
        }
        for (String answer : answers) {
            // Each answer's Content-Length must equal its body length, so no client got a cut or
            // padded body.
            assertEquals(answer, String.valueOf(body(answer).length()), header(answer, "Content-Length"));
        }
        for (String path : paths) {
            // Example: "page /r0/s/a.html" is 5 + 12 = 17 bytes, so the cached header must say
            // Content-Length: 17.
            assertTrue(path, cachedHeader(cacheFile(origin.port, path)).contains("Content-Length: " + ("page " + path).length()));
        }
    }

    @Test
    public void unreachableHostWithoutCacheGives500() throws Exception {
        // freePort returns a port that was just closed, so nothing listens there and the
        // connection fails.
        String answer = get("http://127.0.0.1:" + freePort() + "/gone.html");
        assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(answer));
        assertTrue(answer.contains("<H1>500 "));
    }

    @Test
    public void postBodiesAreCachedByDigest() throws Exception {
        origin.page("/form", "text/plain", "posted");
        for (String data : new String[] {"a=1", "a=2"}) {
            // Content-Length: 3 fits both three-byte bodies.
            String answer = request(port, "POST " + origin.url("/form") + " HTTP/1.0\r\nContent-Length: 3\r\n\r\n" + data);
            assertEquals("posted", body(answer));
        }
        // Each POST body gets a cache file of its own, formPOST followed by a number that may be
        // negative, in the origin's root directory.
        waitFor(() -> cacheFile(origin.port, "/").list((dir, name) -> name.matches("formPOST-?\\d+")).length == 2);
        assertEquals(2, origin.count("/form"));
    }

    @Test
    public void partialCacheIsContinuedWithRange() throws Exception {
        // HttpServer routes /part here rather than to the Origin's "/" context; every request gets
        // the last five bytes as a 206 and is logged with RANGE in front.
        origin.server.createContext("/part", exchange -> {
            origin.requests.add("RANGE " + new java.util.HashMap<>(exchange.getRequestHeaders()));
            byte[] rest = "world".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Range", "bytes 5-9/10");
            exchange.sendResponseHeaders(206, rest.length);
            exchange.getResponseBody().write(rest);
            exchange.close();
        });
        File body = cacheFile(origin.port, "/part");
        // Sets up a half-filled cache: five of the ten bytes in the body file, and a header that
        // claims Content-Length 10 and carries an ETag.
        write(body, "hello");
        write(new File(body + ".header"), "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 10\r\nETag: \"e1\"\r\n\r\n");
        String answer = get(origin.url("/part"));
        assertEquals("helloworld", body(answer));
        String sent = origin.requests.get(origin.requests.size() - 1);
        // ppsd must ask from offset 5, the size of the cached part, and send the ETag as If-Match.
        assertTrue(sent, sent.contains("Range=[bytes=5-]") && sent.contains("If-match=[\"e1\"]"));
        assertEquals("10", header(answer, "Content-Length"));
        // Once completed, the cached header is rewritten as a whole 200 answer.
        assertTrue(cachedHeader(body).startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("helloworld", read(body));
    }
}
