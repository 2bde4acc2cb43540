/*
 * Checks HTMLimpl parsing on one page. It covers the trimmed title and BASE href, and anchors with
 * their text while comments, scripts and name-only anchors are skipped. It also checks images and
 * iframes resolved against BASE, frameset detection with resolution against the page URL, and
 * addTarget rewriting.
 */
package jp.gr.java_conf.kbttshy.net;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HTMLimplTest {

    /**
     * A String[] element is joined with "|", so an anchor {href, text} reads "one.html|One bold".
     */
    static List<String> list(java.util.Enumeration<?> e) {
        List<String> list = new ArrayList<>();
        for (Object o : Collections.list(e)) {
            list.add(o instanceof String[] ? String.join("|", (String[]) o) : o.toString());
        }
        return list;
    }

    @Test
    public void pageIsTakenApart() {
        String page = "<HTML><HEAD><TITLE> My Page </TITLE><BASE HREF='http://b.example/d/'></HEAD>"
                + "<!-- <a href=\"hidden.html\">x</a> --><BODY><A HREF=one.html TARGET=_top>One <B>bold</B></A>"
                + "<a name=n>no link</a><img alt=\"a b\" src=\"i.gif\"><IFRAME SRC='f.html'></IFRAME>"
                + "<script>w('<a href=\"s.html\">')</script><a\nhref = \"two.html\">Two</a></BODY></HTML>";
        HTML html = new HTMLimpl(page, "http://p.example/x/y.html");
        assertEquals("My Page", html.getTitle());
        assertEquals("http://b.example/d/", html.getBase());
        // Anchor hrefs stay as written, while the image and frame sources below are resolved
        // against BASE.
        assertEquals(List.of("one.html|One bold", "two.html|Two"), list(html.getAnchorsDesc()));
        assertEquals(List.of("http://b.example/d/i.gif"), list(html.getImages()));
        assertEquals(List.of("http://b.example/d/f.html"), list(html.getFrames()));
        assertFalse(html.isFrameSet());
        // The expected text replaces the existing TARGET=_top and adds TARGET after the quoted
        // href. The commented-out and scripted anchors are left as they are.
        assertEquals(page.replace("TARGET=_top>", " TARGET=\"main\">")
                .replace("\"two.html\">", "\"two.html\" TARGET=\"main\">"), html.addTarget("main"));

        HTML frames = new HTMLimpl("<frameset><frame src=a.html></frameset>", "http://p.example/x/y.html");
        assertTrue(frames.isFrameSet());
        assertEquals(List.of("http://p.example/x/a.html"), list(frames.getFrames()));
    }
}
