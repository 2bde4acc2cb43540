/*
 * Runs the HTTPFileMaintenance cache cleaner in a separate JVM over the cache the daemon filled.
 * setUp caches three pages and ages two of them: old with one access, used with nine, and new left
 * recent. With the limits 30 days and 5 accesses, only old may be deleted, and with -d it is only
 * reported.
 */
package jp.gr.java_conf.kbttshy.ppsd.io;

import static jp.gr.java_conf.kbttshy.ppsd.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The command line cache cleaner, run in a child JVM on the cache ppsd filled. */
public class HTTPFileMaintenanceTest {

    static Origin origin;

    @BeforeClass
    public static void setUp() throws Exception {
        origin = new Origin();
        start();
        for (String p : new String[] {"/old.html", "/used.html", "/new.html"}) {
            origin.page(p, "text/html", "<title>" + p + "</title>");
            get(origin.url(p));
            cachedHeader(cacheFile(origin.port, p)); // ppsd writes it after answering
        }
        age("/old.html", "1");
        age("/used.html", "9");
    }

    /** Dates the cached page back to 2000 with the given access count. */
    static void age(String path, String counter) throws Exception {
        File header = new File(cacheFile(origin.port, path) + ".header");
        // A single fetch leaves Access-Counter: 1, which is replaced by the given count, while
        // Date moves back to 2000.
        write(header, read(header).replaceAll("(Date: ).*", "$1Sat, 01 Jan 2000 00:00:00 GMT")
                .replace("Access-Counter: 1", "Access-Counter: " + counter));
    }

    /**
     * The child gets the same classpath and home as the test, with both output streams merged into
     * one file; its exit code must equal the expected one.
     */
    static String run(int exit, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, HTTPFileMaintenance.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(home, "out");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(exit, p.waitFor());
        return read(out);
    }

    @Test
    public void deletesOldRarelyUsedFiles() throws Exception {
        File old = cacheFile(origin.port, "/old.html");
        long size = old.length() + new File(old + ".header").length();
        // -d only reports, giving the total size of the page plus its header, and deletes nothing.
        assertTrue(run(0, "-d", origin.url(""), "30", "5").contains("TotalDeleteFileSize= " + size));
        assertTrue(old.exists());
        run(0, origin.url(""), "30", "5");
        assertFalse(old.exists() || new File(old + ".header").exists());
        assertTrue(cacheFile(origin.port, "/used.html").exists() && cacheFile(origin.port, "/new.html").exists());
        // Leaving out the access-count argument prints the usage text and exits with 1.
        assertTrue(run(1, origin.url(""), "30").contains("Usage:"));
    }
}
