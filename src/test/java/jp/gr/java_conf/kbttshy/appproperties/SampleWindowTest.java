/*
 * Tests the AppProperties windows and their load and save. Both main methods open frames that are
 * found by title, and Sample's Swing window edits a text field and saves it. A save writes changed
 * keys, keys loaded from the file and save items, and leaves out unchanged defaults. The second
 * test shows that null-valued properties and a getter that throws still let load and save finish,
 * using two minimal subclasses.
 */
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
        // PPSDProperties.main opens the frame titled "test", which the checks below expect to be
        // an AWT frame, not a JFrame.
        PPSDProperties.main(new String[0]);
        Sample.main(new String[0]);
        Frame main = frame("Sample");
        assertTrue(main instanceof JFrame);
        assertFalse(frame("test") instanceof JFrame);
        assertNotNull(find(frame("test"), "portNo"));
        assertNotNull(find(main, "portNo"));
        // Disposed on the event dispatch thread before a second window with the same title
        // "Sample" is opened.
        EventQueue.invokeAndWait(main::dispose);

        File file = new File(Files.createTempDirectory("sample").toFile(), "ppsd.conf");
        // logHistorySize comes only from the file, so finding it in the saved text shows that
        // loaded values are kept.
        ProxyTestSupport.write(file, "logHistorySize=256\n");
        Sample sample = new Sample("Sample", file.getPath());
        sample.show();
        Frame window = frame("Sample");
        // Typing runs on the event thread. The next line shows the value reaches the getter at
        // once.
        EventQueue.invokeAndWait(() -> type((TextField) find(window, "emailAddress"), "t4@example"));
        assertEquals("t4@example", sample.getEmailAddress());
        press(find(window, "Save"));
        String saved = ProxyTestSupport.read(file);
        // changed, kept from the file, a save item: written; an unchanged default: not
        for (String line : new String[] {"emailAddress=t4@example\n", "logHistorySize=256\n", "documentRoot="})
            assertTrue(saved, saved.contains(line));
        // portNo was never changed, so as an unchanged default it is not written.
        assertFalse(saved, saved.contains("portNo"));

        // After dispose, show builds the window again with its fields.
        sample.dispose();
        sample.show();
        assertNotNull(find(frame("Sample"), "emailAddress"));
    }

    @Test
    public void nullDefaultsAndFailedGetterLoadAndSave() throws Exception {
        // a.conf gives note a value; j.conf is empty.
        File dir = Files.createTempDirectory("props").toFile(), a = new File(dir, "a.conf"), j = new File(dir, "j.conf");
        ProxyTestSupport.write(a, "note=n\n");
        ProxyTestSupport.write(j, "");
        Props p = new Props(a);
        JProps jp = new JProps(j);
        p.load(); // note and dir start null, and jp's note stays null
        jp.load();
        p.name = jp.name = "x"; // getName threw before: no default recorded
        p.save();
        jp.save();
        // dir stayed null and is not written, while note keeps the value loaded from a.conf.
        assertEquals("name=x\nnote=n\n", ProxyTestSupport.read(a));
        assertEquals("name=x\n", ProxyTestSupport.read(j));
    }

    public static class Props extends AppProperties {
        String note, name;
        File dir;
        public Props(File f) { super("props", f); }
        public String getNote() { return note; }
        public void setNote(String s) { note = s; }
        public File getDir() { return dir; }
        public void setDir(File f) { dir = f; }
        /**
         * trim on a null name throws NullPointerException, which is the failing getter this test
         * needs during load.
         */
        public String getName() { return name.trim(); }
        public void setName(String s) { name = s; }
        /**
         * There are no save items, so only changed or loaded keys are written.
         */
        public boolean isSaveItem(String key) { return false; }
        public void restart() {}
    }

    public static class JProps extends JAppProperties {
        String note, name;
        public JProps(File f) { super("jprops", f); }
        public String getNote() { return note; }
        public void setNote(String s) { note = s; }
        public String getName() { return name.trim(); }
        public void setName(String s) { name = s; }
        public boolean isSaveItem(String key) { return false; }
        public void restart() {}
    }
}
