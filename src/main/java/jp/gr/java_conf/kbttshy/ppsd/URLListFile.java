/*
 * Loads a list of URLs from one local file and can write the list back to it. A name ending in
 * .html or .htm is parsed as HTML and its anchors are used; any other file is read as text, taking
 * the first space-separated token of each line. init hands the (URL, title) pairs to setup with no
 * base, so every pointer is stored exactly as written in the file. save rewrites the file in the
 * same format it was read in, except for the list code "bookmarkFile". The selectURL methods do
 * nothing, so the list always holds the whole file.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.HTMLimpl;

public class URLListFile extends URLListImpl {

    private File urlListFile;

    private String urlListCode;
    
    public URLListFile(PPSDProperties prop, String urlListCode, File urlListFile) {
        super(prop);
        this.urlListCode = urlListCode;
        this.urlListFile = urlListFile;
    }

    public void init() {
        setup(null, getURLs());
    }

    private Enumeration getURLs() {
        
        String fileName = urlListFile.getName().toLowerCase();
        // The format is chosen by extension, ignoring case: "Links.HTM" is parsed as HTML,
        // "links.txt" or a name with no extension is read as text.
        if(fileName.endsWith(".html") || fileName.endsWith(".htm")) {
            return getHTMLFileAnchorsDesc(urlListFile);
        } else {
            return getTextFileAnchorsDesc(urlListFile);
        }

    }

    private Enumeration getHTMLFileAnchorsDesc(File file) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            // Relay fills buffer from the file so the whole page can be decoded at once with the
            // HTML input encoding before parsing.
            new Relay(new BufferedInputStream(new FileInputStream(file)), buffer);
            String htmlEncoding = prop.getHtmlInputEncoding();
            HTML html = new HTMLimpl(buffer.toString(htmlEncoding));
            return html.getAnchorsDesc();
        } catch(FileNotFoundException e) {
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Reached when the file is missing (silently) or reading fails (trace printed); either way
        // the list starts empty instead of failing init.
        Vector urlVector = new Vector();
        return urlVector.elements();
    }

    private Enumeration getTextFileAnchorsDesc(File file) {

        Vector urlVector = new Vector();
        try {
            BufferedReader reserveReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), prop.getHtmlInputEncoding()));
            String s;
            while((s = reserveReader.readLine()) != null) {

                StringTokenizer tk = new StringTokenizer(s, " ");

                if(tk.hasMoreTokens()) {

                    String url = tk.nextToken();

                    // StringTokenizer skips leading spaces, so "   #note" is also treated as a
                    // comment line.
                    if(url.startsWith("#")) {
                        continue;
                    }
                    urlVector.addElement(new String[] { url, null });
                }
            }
            reserveReader.close();
        } catch(FileNotFoundException e) {
        } catch(IOException e) {
            e.printStackTrace();
        }
        return urlVector.elements();

    }
    
    public void selectURL() {
        return;
    }
    
    public void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown) {
        return;
    }

    public boolean save() {
        try {
            // A list with this code is never written; save reports false and the file is
            // untouched.
            if(getURLListCode().equals("bookmarkFile")) {
                return false;
            }
            String fileName = urlListFile.getName().toLowerCase();
            String message;
            if(fileName.endsWith(".html") || fileName.endsWith(".htm")) {
                message = htmlFileEdit();
            } else {
                message = textFileEdit();
            }
            // The text is encoded with the display encoding, while the file is read back with the
            // input encoding.
            BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(message.getBytes(prop.getHtmlDisplayEncoding())));
            FileOutputStream fileOutputStream = new FileOutputStream(urlListFile);
            new Relay(input, fileOutputStream);
            input.close();
            fileOutputStream.close();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a DL list with one DT anchor per item, in elements() order, writing the URL and title
     * as they are and using an empty title when it is null.
     */
    private String htmlFileEdit() throws IOException {
        StringBuffer message = new StringBuffer("");
        message.append("<DL>\r\n");
        for(Enumeration e = elements(); e.hasMoreElements();) {
            URLItem urlItem = (URLItem) e.nextElement();
            message.append("<DT><A HREF=\"");
            message.append(urlItem.getOriginalURLString());
            message.append("\">");
            String title = urlItem.getOriginalTitle();
            if(title == null) {
                title = "";
            }
            message.append(title);
            message.append("</A>\r\n");
        }
        message.append("</DL><p>\r\n");
        return new String(message);
    }
    
    private String textFileEdit() throws IOException {
        StringBuffer message = new StringBuffer("");
        // Only URLs are written, one per platform line separator, so any titles are not kept in a
        // text file.
        String cr = System.getProperty("line.separator");
        for(Enumeration e = elements(); e.hasMoreElements();) {
            URLItem urlItem = (URLItem) e.nextElement();
            message.append(urlItem.getOriginalURLString());
            message.append(cr);
        }
        return new String(message);
    }

    public String getURLListCode() {
        return urlListCode;
    }

    /**
     * A file-based list has no originating request, so this is always null.
     */
    public PPSDRequest getOriginalRequest() {
        return null;
    }

}
