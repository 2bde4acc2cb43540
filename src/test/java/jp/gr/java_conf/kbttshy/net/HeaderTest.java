/*
 * Checks Header reading and writing. Reading stops at the first empty line and leaves the stream
 * at the next byte, so a second Header can follow. Field names match case-insensitively and a
 * missing field gives "". setField replaces a value in place or appends a new field, and toString
 * ends with an empty line.
 */
package jp.gr.java_conf.kbttshy.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class HeaderTest {

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readingStopsAtTheEmptyLine() throws Exception {
        // Mixes CRLF and bare LF endings, a line without a colon, and a value that holds a colon
        // inside padding spaces.
        InputStream in = stream("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nno colon\nETag:  \"x:y\" \n\n"
                + "PPSD PageInformation/1.0\r\nTitle: T\r\n\r\nbody");
        Header header = new Header(in);
        assertEquals("HTTP/1.0 200 OK", header.getFirstLine());
        assertEquals("text/html", header.getField("content-TYPE"));
        // The padding is trimmed, but the colon inside the quoted value is kept.
        assertEquals("\"x:y\"", header.getField("ETag"));
        // A missing field gives the empty string, not null.
        assertEquals("", header.getField("Last-Modified"));
        Header second = new Header(in);
        assertEquals("T", second.getField("title"));
        // The body bytes after the second header are still unread.
        assertEquals("body", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void setFieldKeepsOrderAndToStringEndsWithEmptyLine() {
        Header header = new Header(stream("GET / HTTP/1.0\r\nA: 1\r\nB: 2\r\nC: 3\r\n\r\n"));
        header.setField("a", "4");
        header.setField("D", "5");
        header.clearField("b");
        // "a" replaced A's value in its original place, D was appended at the end, and "b" removed
        // B.
        assertEquals("GET / HTTP/1.0\r\nA: 4\r\nC: 3\r\nD: 5\r\n\r\n", header.toString());
        assertEquals(header.toString().length(), header.getHeaderLength());
        // A header built with no input prints as the empty string, without an empty line.
        assertEquals("", new Header().toString());
        // Epoch zero formats as an RFC 1123 date in GMT.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", header.formatHTTPDate(new Date(0)));
    }
}
