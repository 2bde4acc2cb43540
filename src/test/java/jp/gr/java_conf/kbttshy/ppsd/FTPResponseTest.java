package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.*;

/** ftp:// through ppsd against an FTP server on 127.0.0.1 (anonymous, passive). */
public class FTPResponseTest {
    static String ftp, cacheDir;
    /**
     * Synchronized because the ftplet adds commands on server threads while the tests read the
     * list.
     */
    static final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void setUp() throws Exception {
        File root = Files.createTempDirectory("ftproot").toFile();
        // "<HTML>a page</HTML>" is 6 + 6 + 7 = 19 bytes, and b.txt is 20 bytes. These match the
        // Content-Length and listing size checked below.
        write(new File(root, "pub/a.html"), "<HTML>a page</HTML>");
        write(new File(root, "pub/b.txt"), "0123456789abcdefghij");
        // An empty directory, used to check the "No files Found." listing.
        new File(root, "pub/sub/empty").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(freePort());
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Passive data connections are offered on loopback, like the control listener.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        // The only user is anonymous, with no password set and the temporary root as its home.
        user.setName("anonymous");
        user.setHomeDirectory(root.getPath());
        factory.getUserManager().save(user);
        factory.setFtplets(Map.of("log", new DefaultFtplet() {
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        }));
        factory.createServer().start();
        ftp = "ftp://127.0.0.1:" + listener.getPort();
        // Cached files sit under data/ftp/<host>:<port>/ followed by the URL path.
        cacheDir = "data/ftp/127.0.0.1:" + listener.getPort() + "/pub/";
        // The proxy starts with default settings only after the FTP server is running.
        start();
    }

    @Test
    public void fileIsFetchedAndStored() throws Exception {
        String answer = get(ftp + "/pub/a.html");
        assertEquals("HTTP/1.0 200 OK", statusLine(answer));
        assertEquals("19", header(answer, "Content-Length"));
        assertEquals("text/html", header(answer, "Content-Type"));
        assertEquals("<HTML>a page</HTML>", body(answer));
        File cached = new File(home, cacheDir + "a.html");
        cachedHeader(cached);
        assertEquals("<HTML>a page</HTML>", read(cached));
    }

    @Test
    public void directoryListingAndRedirect() throws Exception {
        String answer = get(ftp + "/pub/sub");
        // A directory URL without a trailing slash is redirected with a 301 to the slash form.
        assertTrue(answer, statusLine(answer).startsWith("HTTP/1.0 301"));
        assertEquals(ftp + "/pub/sub/", header(answer, "Location"));

        answer = get(ftp + "/pub/");
        assertEquals("text/html", header(answer, "Content-Type"));
        String body = body(answer);
        assertTrue(body, body.contains("FTP Directory: " + ftp + "/pub/"));
        // The parent of /pub/ is "/".
        assertTrue(body, body.contains("<A HREF=\"/\">ParentDirectory</A>"));
        assertTrue(body, body.contains("D <A HREF=\"sub/\">sub</A>"));
        // Plain files show two spaces where directories show D, followed by the link and their
        // 20-byte size.
        assertTrue(body, body.contains("  <A HREF=\"b.txt\">b.txt</A>        20\r\n"));
        assertFalse(body, body.contains("No files Found."));
        body = body(get(ftp + "/pub/sub/"));
        assertTrue(body, body.contains("<A HREF=\"/pub/\">ParentDirectory</A>"));
        assertTrue(body, body.contains("D <A HREF=\"empty/\">"));
        assertTrue(body(get(ftp + "/pub/sub/empty/")).contains("No files Found."));
        // The listing of /pub/ is cached as index.html with a text/html header.
        String cached = cachedHeader(new File(home, cacheDir + "index.html"));
        assertTrue(cached, cached.contains("Content-Type: text/html"));
    }

    @Test
    public void noServerGivesThe500Page() throws Exception {
        // A freshly picked free port has no listener, so the connection fails.
        String url = "ftp://127.0.0.1:" + freePort() + "/pub/a.html";
        String answer = get(url);
        assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(answer));
        assertTrue(answer, body(answer).contains("URL = " + url));
    }

    @Test
    public void missingFileGivesThe500PageAndNoCache() throws Exception {
        String answer = get(ftp + "/pub/missing.html");
        assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(answer));
        // The proxy really sent RETR before answering 500, and it cached nothing.
        assertTrue(commands.toString(), commands.contains("RETR /pub/missing.html"));
        assertFalse(new File(home, cacheDir + "missing.html").exists());
        // A missing directory with a trailing slash also gives 500.
        assertEquals("HTTP/1.0 500 Internal Server Error", statusLine(get(ftp + "/pub/missing/")));
    }

    @Test
    public void cachedFirstPartIsContinuedWithRest() throws Exception {
        // The first 5 of 20 bytes are cached with a header claiming Content-Length 20, so the
        // cached file is partial.
        write(new File(home, cacheDir + "b.txt"), "01234");
        write(new File(home, cacheDir + "b.txt.header"), "HTTP/1.0 200 OK\r\nContent-Length: 20\r\n\r\n");
        String answer = get(ftp + "/pub/b.txt");
        assertEquals("0123456789abcdefghij", body(answer));
        // The resume offset equals the 5 bytes already cached, and the joined body is the full 20
        // bytes.
        assertTrue(commands.toString(), commands.contains("REST 5"));
    }
}
