/*
 * Program entry: finds the configuration file, loads it into the shared PPSDProperties and starts
 * the PermanentObject. Both are kept in static fields that other classes read, as
 * PPSDServerService does with prop. A load failure is printed and startup still continues.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;

public class PersonalProxyServerDaemon implements ConstantPPSD {
    
    static final String progName     = "ppsd";
    static final String longProgName =
                              "PersonalProxyServerDaemon";
    static final String indexPage    =
           "http://www.ppsd-home.example/software/ppsd/index.html";
    static final String autherAddress = "author@ppsd-home.example";
    static       String version = "0.5.3";
    
    static PPSDProperties prop;
    static PermanentObject permanentObject;
    
    public static void main(String[] args) {
        File confFile = getConfFile();
        prop = new PPSDProperties("ppsd(" + confFile.getAbsolutePath() + ")",
                                  confFile.getPath());
        try {
            prop.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        permanentObject = new PermanentObject(prop);
        permanentObject.start();
    }
        
    /**
     * Looks for ppsd.conf first in a .ppsd directory under the user's home, then in a ppsd
     * directory; if neither exists it returns the .ppsd path, which makes that the default
     * location.
     */
    private static File getConfFile() {
        String homeDir = System.getProperty("user.home");
        String fileName = "ppsd.conf";
        // ~/.ppsd
        File dotDirConfFile = new File(
            homeDir + File.separator + ".ppsd", fileName);
        if (dotDirConfFile.exists()) {
            return dotDirConfFile;
        }
        // ~/ppsd
        File dirConfFile = new File(
            homeDir + File.separator + "ppsd", fileName);
        if (dirConfFile.exists()) {
            return dirConfFile;
        }
        return dotDirConfFile;
    }

    /**
     * Ends the JVM at once with status 0.
     */
    public static void end() {
        System.exit(0);
    }
    
}
