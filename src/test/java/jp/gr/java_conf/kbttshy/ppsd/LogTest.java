/*
 * Tests ppsd's access log: each proxied request adds a line to ppsd.log with the URL, a count of
 * 1, the content type and the status, and the next start merges these lines into cumppsd.log.
 * setUp starts ppsd with cumulative logging and a second port, noUserSessionPortNo, and waits
 * until cumppsd.log exists. nextStart runs another ppsd process on the same home, so the merge can
 * be seen while the in-JVM ppsd keeps running.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** ppsd.log, cumppsd.log at the next start, and the second port that is not a user session. */
public class LogTest {

    static Origin origin;
    static int quietPort;
    static File cumulative;

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        origin.page("/a.html", "text/html", "a");
        origin.page("/b.html", "text/html", "b");
        origin.page("/c.html", "text/html", "c");
        origin.page("/i.gif", "image/gif", "GIF89a");
        quietPort = freePort();
        start("cumulativeLogFileWrite=true", "noUserSessionPortNo=" + quietPort);
        cumulative = new File(confDir, "cumppsd.log");
        waitFor(() -> cumulative.exists());
    }

    /** Starts ppsd again in a JVM of its own, as a user does, on other ports, until it has merged the log. */
    static void nextStart(String merged) throws Exception {
        // New ports keep the second process off the ports that the in-JVM ppsd still holds.
        write(new File(confDir, "ppsd.conf"), read(new File(confDir, "ppsd.conf")) + "portNo=" + freePort()
                + "\nnoUserSessionPortNo=" + freePort() + "\n");
        long before = cumulative.lastModified();
        Process ppsd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(PersonalProxyServerDaemon.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                "-Duser.home=" + home, "ppsd")
                .redirectErrorStream(true).redirectOutput(new File(home, "next.out")).start();
        // Both conditions are needed: at the second start the file already equals merged, so only
        // a new modification time shows that this process wrote it.
        waitFor(() -> cumulative.lastModified() != before && read(cumulative).equals(merged));
        ppsd.destroy();
        ppsd.waitFor();
    }

    @Test
    public void accessesAreLoggedAndMergedAtTheNextStart() throws Exception {
        String a = origin.url("/a.html"), b = origin.url("/b.html");
        get(a);
        get(a);
        get(origin.url("/i.gif"));
        get(b);
        // ppsd.log keeps one line per access in order; a repeated URL is not summed here.
        assertEquals(a + " 1 text/html 200\n" + a + " 1 text/html 200\n" + origin.url("/i.gif") + " 1 image/gif 200\n"
                + b + " 1 text/html 200\n", read(new File(confDir, "ppsd.log")));
        // Equal URLs add up and a blank line is skipped; the order is status, then count (most first), then URL.
        write(cumulative, "http://h.example/z.html 9 text/html 404\n\nhttp://h.example/y.html 3 text/html 200\n"
                + a + " 1 text/html 200\nhttp://h.example/y.html 2 text/html 200\nhttp://h.example/x.html 5 text/html 200\n");
        // Traced: y.html is 3 + 2 = 5, and a.html is 1 from the old file plus 2 new = 3. The 200s
        // come before the 404, and x and y, both at 5, are ordered by URL.
        String merged = "http://h.example/x.html 5 text/html 200\nhttp://h.example/y.html 5 text/html 200\n"
                + a + " 3 text/html 200\n" + b + " 1 text/html 200\nhttp://h.example/z.html 9 text/html 404\n";
        nextStart(merged);
        nextStart(merged); // counted once
    }

    @Test
    public void secondPortIsNeitherLoggedNorInHistory() throws Exception {
        String c = origin.url("/c.html");
        // The second port answers as a proxy and fills the cache, yet the access must not appear
        // in ppsd.log or on the LogHistory page.
        String answer = request(quietPort, "GET " + c + " HTTP/1.0\r\n\r\n");
        assertTrue(answer, statusLine(answer).endsWith(" 200 OK"));
        waitFor(() -> cacheFile(origin.port, "/c.html").exists());
        File log = new File(confDir, "ppsd.log");
        assertFalse(log.exists() && read(log).contains(c));
        String history = get("http://proxy-control.example:" + port + "/cgi-bin/LogHistory.class");
        // The history must list software-home.example but not c.html.
        assertTrue(history, history.contains("software-home.example"));
        assertFalse(history, history.contains("c.html"));
    }
}
