/*
 * Exercises ppsd's control pages under /cgi-bin/ and the static files it serves from home/www,
 * fetched through the proxy the way a browser would fetch them. setUp starts one daemon that uses
 * a local Origin as its alternative proxy, and fetch fills the cache and the history through it so
 * that pages have files to list, fix, delete or expire. All tests share that daemon, its cache and
 * its history, so each test fetches its own paths to keep the results apart.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The control pages, each fetched through ppsd as a browser does. */
public class ControlPagesTest {

    /**
     * Local HTTP server that answers the fetched pages; ppsd reaches it through the
     * alternativeProxy setting.
     */
    static Origin origin;
    static String cgi;
    /**
     * Mode form fields other than offLineMode and guiMode; it ends in alternativeProxy= so that a
     * test can append a value straight after it.
     */
    static final String MODES = "cacheSaveMode=true&dirDisplayNoCacheMode=true&addressCheckMode=true"
            + "&tmpBufferMemoryMode=true&directorySortMode=true&ftpAlternativeProxy=&alternativeProxy=";

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        for (String p : "/a /d/b /h1 /h2 /m/x /m/y /e/old /e/new /r/a /r/s/b /p".split(" ")) {
            // Each page title names its own path, which later checks search for.
            origin.page(p + ".html", "text/html", "<title>Page " + p + "</title>");
        }
        File bookmark = Files.createTempFile("bookmark", ".html").toFile();
        write(bookmark, "<html><body><a href=\"http://bm.example/\">BM</a></body></html>");
        start("bookmarkFile=" + bookmark, "alternativeProxy=127.0.0.1:" + origin.port);
        cgi = "http://proxy-control.example:" + port + "/cgi-bin/";
    }

    /** Fetches the pages through ppsd and waits for their cache headers; gives the first URL. */
    static String fetch(String... paths) throws Exception {
        for (String p : paths) {
            assertTrue(p, statusLine(get(origin.url(p))).endsWith("200 OK"));
            cachedHeader(cacheFile(origin.port, p)); // ppsd writes it after answering
        }
        return origin.url(paths[0]);
    }

    static String enc(String s) throws Exception {
        // Query-encodes a URL so that its colons, slashes and question marks travel as one
        // parameter value.
        return URLEncoder.encode(s, "ISO-8859-1");
    }

    @Test
    public void modeChangesSettingsAndProxy() throws Exception {
        String page = get(cgi + "Mode.class?offLineMode=true&" + MODES + "127.0.0.1%3A" + origin.port);
        assertTrue(page, page.contains("NAME=\"offLineMode\" VALUE=\"true\" CHECKED>"));
        assertTrue(page.contains("<OPTION SELECTED>127.0.0.1:" + origin.port + "</OPTION>"));
        assertTrue(page.contains("mode changed!"));
        // Leaving offLineMode out switches it off, and the form then shows that box unchecked.
        page = get(cgi + "Mode.class?" + MODES + "127.0.0.1%3A" + origin.port);
        assertTrue(page.contains("NAME=\"offLineMode\" VALUE=\"true\">"));
        get("http://via-proxy.example/p.html");
        // With the alternative proxy set, a request for an unknown host reaches the origin with
        // its full URL.
        assertTrue(origin.requests.toString().contains("GET http://via-proxy.example/p.html"));
        page = get(cgi + "Mode.class?" + MODES);
        // An empty alternativeProxy selects the blank option, which is listed first.
        assertTrue(page.contains("<OPTION SELECTED></OPTION>\r\n<OPTION>"));
    }

    @Test
    public void forwarderRedirects() throws Exception {
        // Both pages enter the history, and b is the latest.
        String a = fetch("/a.html"), b = fetch("/d/b.html");
        assertEquals(a, header(get(cgi + "Forwarder.class?pointer=" + enc(a)), "Location"));
        // A relative pointer is resolved against base, so d/b.html on /a.html gives /d/b.html.
        assertEquals(b, header(get(cgi + "Forwarder.class?pointer=d/b.html&base=" + enc(a)), "Location"));
        assertEquals(cgi + "LogHistory.class", header(get(cgi + "Forwarder.class?action=LogHistory"), "Location"));
        assertEquals(cgi + "Bookmark.class?targetFrame=f",
                header(get(cgi + "Forwarder.class?action=Bookmark&targetFrame=f"), "Location"));
        assertEquals(cgi + "ReserveList.class", header(get(cgi + "Forwarder.class?action=ReserveList"), "Location"));
        // DirDisplay with no pointer opens on the last page visited, which is b here.
        assertEquals(cgi + "DirDisplay.class?pointer=" + b,
                header(get(cgi + "Forwarder.class?action=DirDisplay"), "Location"));
        // filter=LinkIndex redirects to the last page with a marker path added, re-encoding the
        // remaining query fields so that %20 becomes +.
        assertEquals(b + "OFFLINEPRIORITYCONNECTHTMLACTION?action=LinkIndex&x=1+2",
                header(get(cgi + "Forwarder.class?filter=LinkIndex&x=1%202"), "Location"));
        get(cgi + "Forwarder.class?savemode=on&pointer=" + enc(b));
        get(cgi + "Forwarder.class?pointer=" + enc(a));
        // b was saved with savemode and a was visited after it, yet Default goes to b, so the
        // saved pointer decides and not the last visit.
        assertEquals(b, header(get(cgi + "Forwarder.class?action=Default"), "Location"));
    }

    @Test
    public void actionAndBookmark() throws Exception {
        String page = get(cgi + "Action.class?targetFrame=main");
        for (String s : "action=LogHistory action=Bookmark action=ReserveList action=DirDisplay filter=LinkIndex"
                .split(" ")) {
            // The Action page lists each Forwarder link with targetFrame passed through.
            assertTrue(s, page.contains("\"" + cgi + "Forwarder.class?" + s + "&targetFrame=main\""));
        }
        assertTrue(page.contains("\"" + cgi + "Exit.class\""));
        // Without targetFrame the bookmark file comes back byte for byte; with it, each link gains
        // a TARGET attribute.
        assertEquals("<html><body><a href=\"http://bm.example/\">BM</a></body></html>",
                body(get(cgi + "Bookmark.class")));
        assertTrue(get(cgi + "Bookmark.class?targetFrame=main").contains("TARGET=\"main\">BM</a>"));
    }

    @Test
    public void reserveListAndLogHistory() throws Exception {
        write(new File(confDir, "reserve.list"), "http://r1.example/x.html\nhttp://r2.example/y.html\n");
        String page = get(cgi + "ReserveList.class");
        // Each line of reserve.list becomes a link.
        assertTrue(page, page.contains("HREF=\"http://r1.example/x.html\"") && page.contains("r2.example/y.html"));
        fetch("/h1.html", "/h2.html");
        page = get(cgi + "LogHistory.class");
        // LogHistory lists the newest page first, so h2 comes before h1.
        assertTrue(page, page.indexOf("Page /h2") > 0 && page.indexOf("Page /h2") < page.indexOf("Page /h1"));
    }

    @Test
    public void dirDisplayAndMaintenance() throws Exception {
        fetch("/m/x.html", "/m/y.html");
        String dir = origin.url("/m"), maint = cgi + "Maintenance.class?base=" + enc(dir);
        String page = get(cgi + "DirDisplay.class?pointer=" + enc(dir));
        assertTrue(page, page.contains("VALUE=\"x.html\"") && page.contains("Page /m/y"));
        // x is the header file of a cached page, while y is the page itself.
        File x = cacheFile(origin.port, "/m/x.html.header"), y = cacheFile(origin.port, "/m/y.html");
        // Field names pair a letter with an index, F to fix, H to unfix and D to delete, and each
        // action redirects back to DirDisplay for the base.
        String answer = get(maint + "&F0=x.html&perform=Fix");
        assertEquals(cgi + "DirDisplay.class?pointer=" + dir, header(answer, "Location"));
        // Fixing adds a Fix: True line to the header, and DirDisplay then tags the title with
        // [fixed].
        assertTrue(read(x).contains("Fix: True"));
        assertTrue(get(cgi + "DirDisplay.class?pointer=" + enc(dir)).contains("[fixed] Page /m/x"));
        get(maint + "&H0=x.html&perform=Fix");
        assertFalse(read(x).contains("Fix:"));
        assertTrue(statusLine(get(maint + "&D1=y.html&perform=Delete")).contains("302"));
        // Delete removes both the page and its header, and leaves the fixed page x in place.
        assertFalse(y.exists() || new File(y + ".header").exists());
        assertTrue(x.exists());
    }

    @Test
    public void expireDeletesOldFiles() throws Exception {
        fetch("/e/old.html", "/e/new.html");
        File old = cacheFile(origin.port, "/e/old.html"), log = new File(confDir, "expire.log");
        File header = new File(old + ".header");
        // Moving the Date back to 2000 makes old.html older than 30 days, while new.html stays
        // recent.
        write(header, read(header).replaceAll("(Date: ).*", "$1Sat, 01 Jan 2000 00:00:00 GMT"));
        for (String debug : new String[] {"&debugMode=true", ""}) {
            // Expire answers 204 at once and works in a thread of its own; days=30 and counter=5
            // are the age and access-count limits.
            assertTrue(statusLine(get(cgi + "Expire.class?days=30&counter=5" + debug)).contains("204"));
            // a run still going ignores the next request
            waitFor(() -> log.exists() && read(log).contains("Endtime") && Thread.getAllStackTraces().keySet()
                    .stream().noneMatch(t -> t.getClass().getName().startsWith(Expire.class.getName())));
            assertTrue(read(log).contains("File delete: " + origin.url("/e/old.html")));
            assertFalse(read(log).contains("new.html"));
            // After the debug run old.html must still exist, and after the plain run it must be
            // gone.
            assertEquals(debug.isEmpty(), !old.exists());
        }
        assertTrue(cacheFile(origin.port, "/e/new.html").exists());
    }

    @Test
    public void webDataAndNotFound() throws Exception {
        String root = "http://proxy-control.example:" + port;
        write(new File(home, "www/w.txt"), "hello");
        write(new File(home, "www/files/f.txt"), "in files");
        write(new File(home, "secret.txt"), "secret");
        assertEquals("hello", body(get(root + "/w.txt")));
        assertEquals("hello", body(get(root + "/file" + new File(home, "www/w.txt").getAbsolutePath())));
        assertEquals("in files", body(get(root + "/files/f.txt")));
        // Climbing out of www with .., or naming a file elsewhere by absolute path, both give 404.
        assertTrue(statusLine(get(root + "/../secret.txt")).contains("404"));
        assertTrue(statusLine(get(root + "/file" + new File(home, "secret.txt").getAbsolutePath())).contains("404"));
        String answer = get(root + "/files");
        // A directory asked for without a trailing slash gets a 301 to the slash form.
        assertTrue(statusLine(answer).contains("301"));
        assertEquals(root + "/files/", header(answer, "Location"));
        answer = get(cgi + "Nope.class");
        assertTrue(statusLine(answer).contains("404") && answer.contains("Nope.class"));
        // The URL echoed on the 404 page is HTML-escaped.
        assertTrue(get(root + "/Tom&Jerry.txt").contains("URL = " + root + "/Tom&amp;Jerry.txt<"));
    }

    @Test
    public void maintenanceAndDirDisplayRules() throws Exception {
        fetch("/r/a.html", "/r/s/b.html");
        File a = cacheFile(origin.port, "/r/a.html");
        get(cgi + "Maintenance.class?base=" + enc(origin.url("/r/s/..")) + "&D0=a.html&perform=Delete");
        get(cgi + "Maintenance.class?base=" + enc(origin.url("/r/s")) + "&D0=../a.html&perform=Delete");
        get(cgi + "Maintenance.class?base=&D0=http&perform=Delete");
        // None of the three deletes may reach a.html: a base that climbs with .., a name that
        // climbs with .., or an empty base with the protocol directory as the name.
        assertTrue(a.exists());
        new File(home, "data/ftp").mkdirs();
        new File(home, "data/other").mkdirs();
        String page = get(cgi + "DirDisplay.class?pointer=");
        // An empty pointer lists the protocol directories in the data directory, and the unknown
        // one is left out.
        assertTrue(page, page.contains("VALUE=\"http\"") && page.contains("VALUE=\"ftp\""));
        assertFalse(page.contains("other"));
        page = get(cgi + "DirDisplay.class?pointer=" + enc(origin.url("/r/a.html")));
        // A pointer to a file shows that file's directory, with subdirectories as links ending in
        // a slash.
        assertTrue(page.contains("<H1>DirDisplay " + origin.url("/r") + "</H1>") && page.contains(">s/</A>"));
    }

    @Test
    public void exitEndsTheProcess() throws Exception {
        // Its own home, port and data directory keep this process apart from the shared daemon.
        File h = Files.createTempDirectory("exit").toFile();
        int p = freePort();
        write(new File(h, ".ppsd/ppsd.conf"), "portNo=" + p + "\nguiMode=false\ndataDir=" + new File(h, "data") + "\n");
        // The ppsd main class runs in a separate JVM because Exit ends the whole process.
        Process ppsd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + h, "ppsd")
                .redirectErrorStream(true).redirectOutput(new File(h, "out")).start();
        try {
            String exit = "http://proxy-control.example:" + p + "/cgi-bin/Exit.class";
            waitFor(() -> open(p));
            String page = request(p, "GET " + exit + " HTTP/1.0\r\n\r\n");
            // A request without action=Exit only shows the confirm form and leaves the process
            // running.
            assertTrue(page, page.contains("NAME=\"action\" VALUE=\"Exit\""));
            assertTrue(ppsd.isAlive());
            try {
                request(p, "GET " + exit + "?action=Exit HTTP/1.0\r\n\r\n");
            } catch (java.io.IOException e) {
                // the process may end before it answers
            }
            // The process must end within 20 seconds with exit code 0.
            assertTrue(ppsd.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals(0, ppsd.exitValue());
        } finally {
            // The process is destroyed in finally, so a failed check leaves no child process
            // behind.
            ppsd.destroy();
        }
    }
}
