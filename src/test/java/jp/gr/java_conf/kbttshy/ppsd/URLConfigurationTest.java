/*
 * Tests URLConfiguration rules, which map a URL prefix to an upstream proxy, to "-" for a direct
 * connection, or to a host name that the daemon answers itself. One test sends whole requests
 * through a started daemon, and the other asks getProxyState directly on a rule file.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class URLConfigurationTest {

    @Test
    public void urlConfRulesRouteRequests() throws Exception {
        Origin upstream = new Origin();
        upstream.page("/u.html", "text/html", "from upstream");
        File urlConf = Files.createTempFile("url", ".conf").toFile();
        // The three rule kinds: an upstream host and port, silent-host which serves files from
        // home/www, and noresponse which answers 204.
        write(urlConf, "http://via-proxy.example/ 127.0.0.1:" + upstream.port + "\n"
                + "http://files.example/ silent-host.example\n"
                + "http://proxy-control.example noresponse.example\n");
        start("urlConfigurationFile=" + urlConf);
        assertEquals("from upstream", body(get("http://via-proxy.example/u.html")));
        // The upstream receives the full absolute URL in the request line, as a proxy would send
        // it.
        assertTrue(upstream.requests.get(0).startsWith("GET http://via-proxy.example/u.html "));
        write(new File(home, "www/doc.txt"), "local document");
        assertEquals("local document", body(get("http://files.example/doc.txt")));
        // The control host's rule catches even control pages and answers them with 204.
        assertEquals("HTTP/1.0 204 No Content",
                statusLine(get("http://proxy-control.example:" + port + "/cgi-bin/LogHistory.class")));
    }

    @Test
    public void firstMatchingPrefixWins() throws Exception {
        File file = Files.createTempFile("url", ".conf").toFile();
        // Lines starting with '#' and blank lines are skipped, and the first prefix in file order
        // wins, so the later b/c/ rule never applies.
        write(file, "# http://a.example/ commented.example:1\n\nhttp://a.example/b/ -\n"
                + "http://a.example/ proxy.example:3128\nhttp://a.example/b/c/ never.example\n"
                + "http://c.example/ plain.example\n");
        URLConfiguration conf = new URLConfiguration(file);
        // "-" matches but gives a state with no proxy.
        assertFalse(conf.getProxyState("http://a.example/b/c/x.html").isProxySet());
        ProxyState a = conf.getProxyState("http://a.example/x.html");
        assertTrue(a.isProxySet());
        assertEquals("proxy.example", a.getHostName());
        assertEquals(3128, a.getPortNo());
        // A host given without a port gets port 8080.
        assertEquals(8080, conf.getProxyState("http://c.example/").getPortNo());
        // An unmatched URL gives null, and a missing file acts like a file with no rules.
        assertNull(conf.getProxyState("http://d.example/"));
        assertNull(new URLConfiguration(new File(file + ".missing")).getProxyState("http://a.example/"));
    }
}
