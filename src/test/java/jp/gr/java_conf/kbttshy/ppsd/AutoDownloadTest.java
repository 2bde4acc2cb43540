/*
 * Runs the proxy offline with autoDownload reading a reserve list and two download threads. The
 * first test checks that the listed pages, with their frames and images, reach the cache and that
 * exactly two URLDown threads exist. The second checks that an unreachable URL gets a 502 page
 * offering AddReserveList, and that the matching Forwarder request appends the URL to the list
 * file.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.HtmlActionTest.enc;
import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.gr.java_conf.kbttshy.ppsd.download.URLDown;

/** The reserve list: downloaded at start by autoDownload, and added to from the 502 page offline. */
public class AutoDownloadTest {

    static Origin origin;
    static File list;

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        // f.html is a frameset, so its frame pages and fa.gif, the image inside fa.html, must be
        // fetched too.
        origin.page("/f.html", "text/html", "<frameset><frame src=\"fa.html\"><frame src=\"fb.html\"></frameset>");
        origin.page("/fa.html", "text/html", "<img src=\"fa.gif\">");
        origin.page("/fa.gif", "image/gif", "GIF89a");
        origin.page("/fb.html", "text/html", "fb");
        origin.page("/p.html", "text/html", "<img src=\"p.gif\">");
        origin.page("/p.gif", "image/gif", "GIF89a");
        list = new File(Files.createTempDirectory("list").toFile(), "reserve.list");
        // The list holds a comment line, a blank line and a URL followed by a title. The final
        // assertion in the second test shows all three are dropped when the file is written again.
        write(list, "# reserved\n" + origin.url("/f.html") + "\n\n" + origin.url("/p.html") + " a title\n");
        start("autoDownload=true", "autoDownloadTime=+0:00", "downloadThreadNumber=2", "offLineMode=true",
                "reserveListFile=" + list);
    }

    @Test
    public void reserveListIsDownloadedAtStart() throws Exception {
        for (String path : new String[] {"/f.html", "/fa.html", "/fa.gif", "/fb.html", "/p.html", "/p.gif"}) {
            // waitFor polls until each expected cache file exists.
            waitFor(() -> cacheFile(origin.port, path).exists());
        }
        // Counts live threads that are URLDown, which must match downloadThreadNumber=2.
        assertEquals(2, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof URLDown).count());
    }

    @Test
    public void noCachePageReservesThroughForwarder() throws Exception {
        String url = "http://noresponse.example/r.html";
        String answer = get(url);
        assertEquals("HTTP/1.0 502 Bad Gateway", statusLine(answer));
        assertTrue(answer, answer.contains("<INPUT TYPE=\"hidden\" NAME=\"filter\" VALUE=\"AddReserveList\">"));
        answer = get("http://proxy-control.example:" + port + "/cgi-bin/Forwarder.class?pointer=" + enc(url)
                + "&filter=AddReserveList&reserveListFile=");
        assertEquals("HTTP/1.0 302 Moved Temporarily", statusLine(answer));
        // Following the Location of the 302 answer gives 204 No Content.
        assertEquals("HTTP/1.0 204 No Content", statusLine(get(header(answer, "Location"))));
        // The rewritten list keeps the two reserved URLs, without the comment, blank line or
        // title, and ends with the new URL.
        assertEquals(origin.url("/f.html") + "\n" + origin.url("/p.html") + "\n" + url + "\n", read(list));
    }
}
