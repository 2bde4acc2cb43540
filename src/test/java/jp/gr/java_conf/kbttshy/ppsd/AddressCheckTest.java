/*
 * Checks that, with address checking on and a different address listed, ppsd closes a local
 * client's connection without answering and never contacts the origin.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AddressCheckTest {

    @Test
    public void otherClientAddressIsClosedWithoutAnswer() throws Exception {
        Origin origin = new Origin();
        origin.page("/a.html", "text/html", "page");
        start("addressCheckMode=true", "allPowerAddress=192.0.2.1");
        assertEquals("", get(origin.url("/a.html")));
        assertEquals(0, origin.count("/a.html"));
    }
}
