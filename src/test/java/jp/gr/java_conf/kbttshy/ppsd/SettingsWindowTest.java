/*
 * Drives ppsd's AWT settings window from the test thread, with the daemon started once in guiMode
 * against a shared ppsd.conf. Tests locate widgets through find by label or button text, make
 * edits on the event thread, and then check PersonalProxyServerDaemon.prop and the saved file. The
 * window is found by a title holding the configuration file's absolute path. All tests reuse that
 * one frame and daemon, so a port change, Load or Restart carries over to whichever test JUnit
 * runs next.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

import jp.gr.java_conf.kbttshy.beanbox.PropertySheet;

import org.junit.BeforeClass;
import org.junit.Test;

/** ppsd's settings window (guiMode): edit, Save, Load, Restart, a refused entry, Mode's guiMode. */
public class SettingsWindowTest {
    /**
     * The ppsd.conf that Save writes and Load reads, inside the test configuration directory.
     */
    static File conf;
    /**
     * The one settings window, looked up once and shared by every test.
     */
    static Frame frame;

    @BeforeClass
    public static void startWithWindow() throws Exception {
        // guiMode=true makes the daemon open the window that frame() then polls for.
        ProxyTestSupport.start("guiMode=true");
        conf = new File(ProxyTestSupport.confDir, "ppsd.conf");
        frame = frame("ppsd(" + conf.getAbsolutePath() + ")");
    }

    @Test
    public void editSaveLoadRestart() throws Exception {
        // Both sets are sorted, so the comparison ignores the order of rows in the window.
        Set<String> settings = new TreeSet<>(), rows = new TreeSet<>();
        for (PropertyDescriptor p : Introspector.getBeanInfo(PPSDProperties.class).getPropertyDescriptors())
            if (p.getReadMethod() != null && p.getWriteMethod() != null) settings.add(p.getName());
        for (Component c : frame.getComponents())
            if (c instanceof PropertySheet) // its ScrollPane holds the Panel of rows
                for (Component row : ((Container) ((Container) ((PropertySheet) c).getComponent(0)).getComponent(0)).getComponents())
                    if (row instanceof Label) rows.add(((Label) row).getText());
        // The window must list exactly the PPSDProperties properties that have both a getter and a
        // setter, so adding such a property adds a row.
        assertEquals(settings, rows);
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        // The frame and each of the three buttons must lie wholly inside the screen, so a window
        // larger than the display fails here.
        assertTrue(frame.getBounds() + " on " + screen, screen.contains(frame.getBounds()));
        for (String name : new String[] {"Load", "Save", "Restart"}) {
            Component button = find(frame, name);
            assertTrue(name, screen.contains(new Rectangle(button.getLocationOnScreen(), button.getSize())));
        }

        PPSDProperties prop = PersonalProxyServerDaemon.prop;
        // a is typed into the window, b is later written into the file by hand, and old is kept to
        // check that the former listener closes after Restart.
        int a = ProxyTestSupport.freePort(), b = ProxyTestSupport.freePort(), old = ProxyTestSupport.port;
        // AWT Choice.select does not fire an ItemEvent by itself, so the state change is
        // dispatched by hand on the event thread to reach the editor's listener.
        EventQueue.invokeAndWait(() -> {
            type((TextField) find(frame, "portNo"), "" + a);
            Choice c = (Choice) find(frame, "refererDeleteMode");
            c.select("True");
            c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, "True", ItemEvent.SELECTED));
        });
        // Pressing Enter in a row commits straight to the shared properties object, before any
        // Save.
        assertEquals(a, prop.getPortNo());
        assertTrue(prop.isRefererDeleteMode());
        press(find(frame, "Save"));
        String saved = ProxyTestSupport.read(conf);
        // kept from the file, a save item, changed from the default: written; an unchanged default: not
        for (String line : new String[] {"portNo=" + a + "\n", "guiMode=True\n", "bookmarkFile=", "refererDeleteMode=True\n"})
            assertTrue(saved, saved.contains(line));
        assertFalse(saved, saved.contains("logHistorySize"));

        // a key gone from the file goes back to its default; letters in a number are refused alone
        ProxyTestSupport.write(conf, saved.replace("refererDeleteMode=True\n", "logHistorySize=25x\n").replace("portNo=" + a, "portNo=" + b));
        press(find(frame, "Load"));
        // Load refreshes the window's fields as well as the properties.
        assertEquals("" + b, ((TextField) find(frame, "portNo")).getText());
        assertFalse(prop.isRefererDeleteMode());

        press(find(frame, "Restart"));
        // The shared port moves to b before waiting, so that every later request in this JVM goes
        // to the restarted listener.
        ProxyTestSupport.port = b;
        // Restart must both open b and close old.
        ProxyTestSupport.waitFor(() -> ProxyTestSupport.open(b) && !ProxyTestSupport.open(old));
        ProxyTestSupport.Origin origin = new ProxyTestSupport.Origin();
        origin.page("/a", "text/plain", "on the new port");
        // A page fetched through the new port shows the proxy is serving there, not just accepting
        // connections.
        assertEquals("on the new port", ProxyTestSupport.body(ProxyTestSupport.get(origin.url("/a"))));
    }

    @Test
    public void refusedEntryOpensErrorDialog() throws Exception {
        // Kept as text to compare with the field after the refusal.
        String before = "" + PersonalProxyServerDaemon.prop.getPortNo();
        TextField field = (TextField) find(frame, "portNo");
        // The test thread does not wait for the typing to be handled, so it can poll for the
        // dialog that the entry raises.
        EventQueue.invokeLater(() -> type(field, "80x"));
        Dialog error = dialog("Error");
        // The dialog's first component is its message label, which names the exception.
        assertTrue(((Label) error.getComponent(0)).getText().contains("NumberFormatException"));
        // A refused entry leaves both the field and the property at their former value.
        assertEquals(before, field.getText());
        assertEquals(before, "" + PersonalProxyServerDaemon.prop.getPortNo());
        press(find(error, "OK"));
        assertFalse(error.isVisible());
    }

    @Test
    public void modeGuiModeHidesAndShowsWindow() throws Exception {
        // The form gives every mode except guiMode, and a box that is left out counts as
        // unchecked, so this request turns the window off.
        String form = "http://proxy-control.example:" + ProxyTestSupport.port + "/cgi-bin/Mode.class?addressCheckMode=true"
                + "&cacheSaveMode=true&dirDisplayNoCacheMode=true&directorySortMode=true&tmpBufferMemoryMode=true"
                + "&alternativeProxy=&ftpAlternativeProxy=";
        assertTrue(ProxyTestSupport.get(form).contains("mode changed!"));
        assertFalse(frame.isVisible());
        ProxyTestSupport.get(form + "&guiMode=true");
        // With guiMode back on, the very same Frame object must show again, with its rows still in
        // place.
        assertSame(frame, frame(frame.getTitle()));
        assertNotNull(find(frame, "portNo"));
    }

    @Test
    public void customEditorChoosesFile() throws Exception {
        TextField field = (TextField) find(frame, "expireLogFile");
        Container sheet = field.getParent();
        // The editor's extra button sits right after the field in the same row container.
        Component more = sheet.getComponent(Arrays.asList(sheet.getComponents()).indexOf(field) + 1);
        // Posted without waiting, because the chooser dialog opens while this action is being
        // handled.
        EventQueue.invokeLater(() -> more.dispatchEvent(new ActionEvent(more, ActionEvent.ACTION_PERFORMED, "")));
        Dialog dialog = dialog("expireLogFile");
        JFileChooser chooser = (JFileChooser) dialog.getComponent(0);
        File chosen = new File(ProxyTestSupport.home, "expire2.log");
        // Approving on the event thread must store the file in the property, write its path into
        // the field and close the dialog.
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        assertEquals(chosen, PersonalProxyServerDaemon.prop.getExpireLogFile());
        assertEquals(chosen.getPath(), field.getText());
        assertFalse(dialog.isVisible());
    }

    /** The visible dialog with the title, once it shows. */
    static Dialog dialog(String title) throws Exception {
        // A one-element array lets the lambda hand out its match; if several dialogs match, the
        // last one listed wins.
        Dialog[] found = {null};
        ProxyTestSupport.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isVisible() && ((Dialog) w).getTitle().equals(title)) found[0] = (Dialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    /** The visible window with the title, once it shows. */
    public static Frame frame(String title) throws Exception {
        // Same polling as dialog(), over frames; the last matching frame listed wins.
        Frame[] found = {null};
        ProxyTestSupport.waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isVisible() && f.getTitle().equals(title)) found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    /** The button with the text, or the row beside the label with the text. */
    public static Component find(Container c, String text) {
        // Depth-first search in component order, so the first match anywhere in the tree is
        // returned.
        Component[] all = c.getComponents();
        for (int i = 0; i < all.length; i++) {
            Component x = all[i];
            // For a label, the component that follows it is the value row.
            if (x instanceof Label && text.equals(((Label) x).getText())) return all[i + 1];
            if (x instanceof Button && text.equals(((Button) x).getLabel())
                    || x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) return x;
            // x is replaced by the result of the subtree search, and the loop goes on to the next
            // sibling when that result is null.
            if (x instanceof Container && (x = find((Container) x, text)) != null) return x;
        }
        return null;
    }

    /** Sets the text and presses Enter in the field; call it on the event thread. */
    public static void type(TextField field, String text) {
        field.setText(text);
        // The action command carries the text, as Enter in an AWT TextField does.
        field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
    }

    /**
     * Swing buttons are clicked through doClick and AWT buttons get a dispatched ActionEvent, both
     * waited for on the event thread, so the effect is complete when press returns.
     */
    public static void press(Component button) throws Exception {
        EventQueue.invokeAndWait(() -> {
            if (button instanceof AbstractButton) ((AbstractButton) button).doClick();
            else button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
        });
    }
}
