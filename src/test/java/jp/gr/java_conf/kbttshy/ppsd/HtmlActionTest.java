/*
 * Tests the HTML actions, which are asked for by appending HTMLACTION?action=... to a page URL
 * sent through ppsd: LinkIndex, LinkReplace, LinkDown and AddReserveList. Results are checked in
 * the answer text, in the cache and reserve files under the temporary home, and in the URL lists
 * that ppsd keeps in PermanentObject.getAllURLList. ppsd is started with backupMode=true and
 * tmpBufferMemoryMode=false, and one test watches the buffer files under data/tmp.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The HTML actions (URL + HTMLACTION?action=...) through a running ppsd. */
public class HtmlActionTest {

    static Origin origin;

    @BeforeClass
    public static void setUp() throws Exception {
        start("backupMode=true", "tmpBufferMemoryMode=false");
        origin = new Origin();
    }

    /** The URLs of the list kept in AllURLList under code, once LinkDown has put it there. */
    static List<String> urls(String code) throws Exception {
        // LinkDown fills the list after it has answered, so this waits for the code to appear; the
        // tests pass "#" followed by the title, as in "#D" for title=D.
        waitFor(() -> PermanentObject.getAllURLList().get(code) != null);
        List<String> urls = new ArrayList<>();
        // The entry is a URLItemCollection of URLItem; the tests compare the order of its elements
        // with List.of.
        Enumeration<?> e = ((URLItemCollection) PermanentObject.getAllURLList().get(code)).elements();
        while (e.hasMoreElements()) {
            urls.add(((URLItem) e.nextElement()).getURLString());
        }
        return urls;
    }

    /**
     * URL-encodes a value as it appears in a query, the form in which Forwarder links carry their
     * pointer.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void linkIndexListsTheLinks() throws Exception {
        // Four links: a plain one, one in a subdirectory, one with &amp; in both URL and text, and
        // a single-quoted one with a quote and a < in its query and no text.
        origin.page("/i.html", "text/html", "<a href=\"n.html\">N</a><a href=\"sub/m.html\">M</a><a href=\"t.html?x=1&amp;y=2\">Tom &amp; Jerry</a><a href='q.html?s=\"a<b\"'></a>");
        String answer = get(origin.url("/i.html") + "HTMLACTION?action=LinkIndex");
        assertEquals("HTTP/1.0 200 OK", statusLine(answer));
        // Without a title, the heading is "#" followed by the last path segment in upper case.
        assertTrue(answer, body(answer).contains("<H1>\r\n#I.HTML</H1>"));
        assertTrue(answer, body(answer).contains("<li>0*** <A HREF=\"" + origin.url("/n.html") + "\">N</A>"));
        assertTrue(answer, body(answer).contains("<A HREF=\"" + origin.url("/t.html?x=1&amp;y=2") + "\">Tom &amp; Jerry</A>"));
        // A link with no text shows its URL instead; quotes are escaped as &quot; in HREF, and <
        // as &lt; in the text.
        assertTrue(answer, body(answer).contains("<A HREF=\"" + origin.url("/q.html?s=&quot;a<b&quot;") + "\">" + origin.url("/q.html?s=\"a&lt;b\"") + "</A>"));
        // The index also links to the indexed page through Forwarder.class, with the page URL
        // URL-encoded as pointer.
        assertTrue(answer, body(answer).contains("/cgi-bin/Forwarder.class?pointer=" + enc(origin.url("/i.html")) + "\">original</A>"));
        // With title and targetFrame, the heading uses the title and each link goes through
        // Forwarder with TARGET="F".
        answer = body(get(origin.url("/i.html") + "HTMLACTION?action=LinkIndex&title=T&targetFrame=F"));
        assertTrue(answer, answer.contains("<H1>\r\n#T</H1>"));
        assertTrue(answer, answer.contains("/cgi-bin/Forwarder.class?pointer=" + enc(origin.url("/sub/m.html")) + "\" TARGET=\"F\">M</A>"));
    }

    @Test
    public void linkReplaceAddsTargetsAndLeavesTheCacheAlone() throws Exception {
        String page = "<a href=\"x.html\">X</a> <A HREF=y.html target=old>Y</A>";
        origin.page("/r.html", "text/html", page);
        String answer = get(origin.url("/r.html") + "HTMLACTION?action=LinkReplace&targetFrame=F");
        // TARGET="F" is added to every anchor; an existing target attribute is dropped, which
        // leaves two spaces in its place.
        assertEquals("<a href=\"x.html\" TARGET=\"F\">X</a> <A HREF=y.html  TARGET=\"F\">Y</A>", body(answer));
        // The rewritten body no longer has the origin's length, and it is sent without a
        // Content-Length.
        assertNull(header(answer, "Content-Length"));
        // Without targetFrame the page comes back unchanged.
        assertEquals(page, body(get(origin.url("/r.html") + "HTMLACTION?action=LinkReplace")));
        cachedHeader(cacheFile(origin.port, "/r.html")); // ppsd writes the cache after it has answered
        answer = get(origin.url("/r.html"));
        assertEquals(String.valueOf(page.length()), header(answer, "Content-Length"));
        assertNull(header(answer, "Pragma"));
    }

    @Test
    public void linkDownDownloadsTheLinks() throws Exception {
        String page = "<a href=\"e.html\">E</a><a href=\"d.gif\">G</a>";
        origin.page("/d.html", "text/html", page);
        origin.page("/e.html", "text/html", "<title>E</title><img src=\"e.gif\">");
        origin.page("/e.gif", "image/gif", "GIF89a");
        origin.page("/d.gif", "image/gif", "GIF89a");
        String answer = get(origin.url("/d.html") + "HTMLACTION?action=LinkDown&title=D");
        // LinkDown answers with the page itself and downloads the links after that.
        assertEquals(page, body(answer));
        for (String path : new String[] {"/e.html", "/e.gif", "/d.gif"}) {
            waitFor(() -> cacheFile(origin.port, path).exists());
        }
        // The list holds only this page's anchors, in page order; e.gif, which came from e.html's
        // img, is downloaded but not listed.
        assertEquals(List.of(origin.url("/e.html"), origin.url("/d.gif")), urls("#D"));
        answer = body(get(origin.url("/d.html") + "HTMLACTION?action=LinkIndex"));
        // Once the links are downloaded, the index marks e.html with 0** instead of 0***.
        assertTrue(answer, answer.contains("<li>0** <A HREF=\"" + origin.url("/e.html") + "\">E</A>"));
    }

    @Test
    public void linkDownRules() throws Exception {
        origin.page("/s.html", "text/html", "<a href=\"old.html\">o</a>");
        get(origin.url("/s.html"));
        origin.page("/kept.html", "text/html", "k");
        get(origin.url("/kept.html"));
        cachedHeader(cacheFile(origin.port, "/s.html"));
        cachedHeader(cacheFile(origin.port, "/kept.html"));
        String out = "http://localhost:" + origin.port + "/out.html";
        origin.page("/s.html", "text/html", "<a href=\"old.html\">o</a><a href=\"new.html\">n</a>"
                + "<a href=\"kept.html\">k</a><a href=\"" + out + "\">x</a><a href=\"mailto:a@b.example\">m</a>");
        get(origin.url("/s.html") + "HTMLACTION?action=LinkDown&title=S1&existFileDown=false&outsideLinkDown=false&addLinkDown=true",
                "Pragma: no-cache\r\n");
        // existFileDown=false leaves out the cached kept.html, outsideLinkDown=false drops
        // out.html, and addLinkDown=true drops old.html, which was already in the cached page;
        // only new.html remains.
        assertEquals(List.of(origin.url("/new.html")), urls("#S1"));
        // Only "false" turns existFileDown and outsideLinkDown off, and only "true" turns addLinkDown on.
        get(origin.url("/s.html") + "HTMLACTION?action=LinkDown&title=S2&existFileDown=no&outsideLinkDown=&addLinkDown=yes");
        // With the other values, all four http links are listed in page order; the mailto link is
        // in neither list.
        assertEquals(List.of(origin.url("/old.html"), origin.url("/new.html"), origin.url("/kept.html"), out), urls("#S2"));
    }

    @Test
    public void reloadedLinkIndexLeavesNoBufferFileOpen() throws Exception {
        origin.page("/f.html", "text/html", "<a href=\"n.html\">N</a>");
        get(origin.url("/f.html") + "HTMLACTION?action=LinkIndex");
        cachedHeader(cacheFile(origin.port, "/f.html"));
        get(origin.url("/f.html") + "HTMLACTION?action=LinkIndex", "Pragma: no-cache\r\n");
        File tmp = new File(home, "data/tmp");
        // Waits until the buffer files are gone from data/tmp, then requires that no open
        // descriptor of this JVM still points into it.
        waitFor(() -> tmp.list().length == 0);
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                Path file = Files.readSymbolicLink(fd.toPath());
                assertFalse(file.toString(), file.startsWith(tmp.toPath()));
            } catch (NoSuchFileException e) {
                // closed since listed
            }
        }
    }

    @Test
    public void addReserveListSavesTheURL() throws Exception {
        origin.page("/a.html", "text/html", "a");
        origin.page("/b.html", "text/html", "b");
        String answer = get(origin.url("/a.html") + "HTMLACTION?action=AddReserveList&title=A");
        // AddReserveList answers 204 with no body.
        assertEquals("HTTP/1.0 204 No Content", statusLine(answer));
        get(origin.url("/b.html") + "HTMLACTION?action=AddReserveList&down=true&title=My%20B&outsideLinkDown=false");
        // Each call appends a line to reserve.list in the conf directory; a plain call writes the
        // bare URL.
        String[] lines = read(new File(confDir, "reserve.list")).split("\n");
        assertEquals(origin.url("/a.html"), lines[0]);
        // With down=true, the line is the URL plus an HTMLACTION LinkDown query, with the title
        // re-encoded (the space becomes +) and other parameters such as outsideLinkDown carried
        // over.
        assertTrue(lines[1], lines[1].startsWith(origin.url("/b.html") + "HTMLACTION?action=LinkDown&title=My+B&"));
        assertTrue(lines[1], lines[1].contains("&outsideLinkDown=false"));
        File dir = new File(confDir, "reservelist");
        // A reserveListFile under reservelist that is a DL list gets the entry added before </DL>,
        // and the file comes back with CRLF lines and a trailing <p>.
        write(new File(dir, "t.html"), "<DL><DT><A HREF=\"http://h.example/3\">Three</A></DL>");
        get(origin.url("/a.html") + "HTMLACTION?action=AddReserveList&reserveListFile=t.html&title=A");
        assertEquals("<DL>\r\n<DT><A HREF=\"http://h.example/3\">Three</A>\r\n<DT><A HREF=\"" + origin.url("/a.html")
                + "\">A</A>\r\n</DL><p>\r\n", read(new File(dir, "t.html")));
        get(origin.url("/a.html") + "HTMLACTION?action=AddReserveList&reserveListFile=../x.txt");
        // The ../ does not lead out of reservelist: the URL lands in reservelist/x.txt as a plain
        // line.
        assertEquals(origin.url("/a.html") + "\n", read(new File(dir, "x.txt")));
        get(origin.url("/a.html") + "HTMLACTION?action=AddReserveList&reserveListFile=t.html&title=100%");
        // A title with a bare % is kept as written.
        assertTrue(read(new File(dir, "t.html")).contains("\">100%</A>"));
    }
}
