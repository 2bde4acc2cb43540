package jp.gr.java_conf.kbttshy.appproperties;

import static jp.gr.java_conf.kbttshy.ppsd.SettingsWindowTest.*;
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;

import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;
import jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport;

import org.junit.Test;

/** PPSDProperties.main and Sample.main open their windows; Sample's Swing window edits and saves. */
public class SampleWindowTest {

    @Test
    public void mainsOpenWindowsAndSampleSaves() throws Exception {
        PPSDProperties.main(new String[0]);
        Sample.main(new String[0]);
        Frame main = frame("Sample");
        assertTrue(main instanceof JFrame);
        assertFalse(frame("test") instanceof JFrame);
        assertNotNull(find(frame("test"), "portNo"));
        assertNotNull(find(main, "portNo"));
        EventQueue.invokeAndWait(main::dispose);

        File file = new File(Files.createTempDirectory("sample").toFile(), "ppsd.conf");
        ProxyTestSupport.write(file, "logHistorySize=256\n");
        Sample sample = new Sample("Sample", file.getPath());
        sample.show();
        Frame window = frame("Sample");
        EventQueue.invokeAndWait(() -> type((TextField) find(window, "emailAddress"), "t4@example"));
        assertEquals("t4@example", sample.getEmailAddress());
        press(find(window, "Save"));
        String saved = ProxyTestSupport.read(file);
        // changed, kept from the file, a save item: written; an unchanged default: not
        for (String line : new String[] {"emailAddress=t4@example\n", "logHistorySize=256\n", "documentRoot="})
            assertTrue(saved, saved.contains(line));
        assertFalse(saved, saved.contains("portNo"));
    }
}
