/*
 * Keeps the bookmark file as a parsed HTML object. set rereads the file and get returns the
 * current object. Both are synchronized on the instance, so a reader sees the result of the latest
 * completed reload. get returns null until set has run once.
 */
package jp.gr.java_conf.kbttshy.ppsd.control;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.HTMLimpl;
import jp.gr.java_conf.kbttshy.ppsd.PPSDProperties;

/**
 *  bookmarkFile の HTML を保持するクラス
 */

public class BookmarkData {

  private PPSDProperties prop;
  private HTML html;


  public BookmarkData(PPSDProperties prop) {
    this.prop = prop;
  }


  /**
   *  bookmarkFile を htmlInputEncoding で読み直します。
   *  ファイルが無い時は空のページになります。
   */
  public synchronized void set() {
    // The whole file is relayed into a memory buffer and then decoded with the input encoding. The
    // inner finally closes the file even when the relay fails.
    try {
      InputStream in = new BufferedInputStream(
                           new FileInputStream(prop.getBookmarkFile()));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
      try {
        new Relay(in, buffer);
      } finally {
        in.close();
      }
      html = new HTMLimpl(buffer.toString(prop.getHtmlInputEncoding()));
      // Returning here skips the empty-page fallback below, which is reached only after an
      // exception.
      return;
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      e.printStackTrace();
    }
    html = new HTMLimpl("");
  }


  public synchronized HTML get() {
    return html;
  }

}
