/*
 * Checks that ResponseHeader parses a raw header and refuses input without a numbered HTTP status
 * line. It also checks that partialModify turns a 206 answer into a whole 200 one, and how
 * ResponseOut derives its content type from the Content-Type field.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import jp.gr.java_conf.kbttshy.net.ContentType;
import jp.gr.java_conf.kbttshy.net.ResponseStatus;

import org.junit.Test;

public class ResponseHeaderTest {

    /**
     * getBytes() without an argument encodes with the platform default charset.
     */
    static ResponseHeader read(String text) throws ResponseErrorException {
        return new ResponseHeader(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void statusLineIsRequiredAndPartialBecomesWhole() throws Exception {
        // Three refused inputs: a status line of another protocol, an HTTP line with no status
        // code, and empty input with no line at all.
        for (String text : new String[] {"PPSD PageInformation/1.0\r\n\r\n", "HTTP/1.0 OK\r\n\r\n", ""}) {
            try {
                read(text);
                fail(text);
            } catch (ResponseErrorException e) {
            }
        }
        ResponseHeader header = read("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 5-9/10\r\n"
                + "Content-Length: 5\r\n\r\n");
        assertSame(ResponseStatus.PARTIALCONTENT, header.getStatusCode());
        // With Content-Range bytes 5-9/10, the total of 10 replaces Content-Length 5, and the
        // Content-Range line is left out of the rewritten header.
        header.partialModify();
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n", header.toString());
    }

    @Test
    public void contentTypeDropsParametersOrDefaultsToOctetStream() {
        // Only the header is used here: the type matches regardless of letter case with the
        // parameters after the semicolon dropped, and with no field at all it falls back to
        // octet-stream.
        ResponseOut out = new NotConnect(null, null);
        out.getHeader().setField("Content-Type", "Text/HTML; charset=Shift_JIS");
        assertSame(ContentType.TEXT_HTML, out.getContentType());
        out.getHeader().clearField("Content-Type");
        assertSame(ContentType.APPLICATION_OCTETSTREAM, out.getContentType());
    }
}
