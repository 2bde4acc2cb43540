/*
 * Walks a directory tree depth first: directoryFrontExec runs before a directory's entries and, if
 * it returns false, the entries and directoryBackExec are skipped; fileExec runs for each plain
 * file.
 */
package jp.gr.java_conf.kbttshy.util;

import java.io.File;

public abstract class RecursiveDirTool {

  private File baseDirectory;

  public abstract boolean directoryFrontExec(File dir);

  public abstract void directoryBackExec(File dir);

  public abstract void fileExec(File file);

  public RecursiveDirTool(File baseDirectory) {
    this.baseDirectory = baseDirectory;
  }

  public void exec() {
    subExec(baseDirectory);
  }

  private void subExec(File file) {

    // Paths that are neither a directory nor a file, such as missing ones, are skipped.
    if ( file.isDirectory() ) {
      if ( directoryFrontExec(file) ) {
        String[] names = file.list();
        // list() returns null when the directory cannot be read
        if ( names != null ) {
          for ( int i = 0; i < names.length; i++ ) {
            subExec(new File(file, names[i]));
          }
        }
        directoryBackExec(file);
      }
    }
    else if ( file.isFile() ) {
      fileExec(file);
    }
  }
}
