package jp.gr.java_conf.kbttshy.ppsd.noresponse;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** url.conf sends control URLs and a site to noresponse.example (answered empty) and a site to silent-host.example. */
public class NoResponseTest {

    @BeforeClass
    public static void setUp() throws Exception {
        File urlConf = Files.createTempFile("url", ".conf").toFile();
        // The first prefix is the control host followed by a colon, so it matches control pages on
        // any port.
        write(urlConf, "http://quiet.example: noresponse.example\nhttp://docs.example/ silent-host.example\n"
                + "http://ads.example/ noresponse.example\n");
        start("serverAddress=quiet.example", "urlConfigurationFile=" + urlConf);
    }

    @Test
    public void noResponseAndSilentHost() throws Exception {
        String action = "http://quiet.example:" + port + "/cgi-bin/Action.class";
        String answer = get(action);
        // Even the Action control page gets an empty 204, because the rule for the control host
        // applies to it.
        assertTrue(answer, statusLine(answer).contains("204") && body(answer).isEmpty());
        answer = get("http://ads.example/a.gif");
        assertTrue(answer, statusLine(answer).contains("204") && body(answer).isEmpty());
        write(new File(home, "www/d.txt"), "doc");
        assertEquals("doc", body(get("http://docs.example/d.txt")));
    }
}
