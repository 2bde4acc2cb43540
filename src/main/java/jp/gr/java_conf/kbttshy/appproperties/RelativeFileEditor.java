/*
 * Editor for RelativeFile values that resolves relative paths against one shared root.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.io.File;

public class RelativeFileEditor extends FileEditor {
	private static File rootDir;

	public RelativeFileEditor() {
	}

	public void setAsText(String text) {
		RelativeFile f = new RelativeFile(text);
		// Relative text is joined to rootDir, so with a root of /conf, logs/a.log becomes
		// /conf/logs/a.log.
		if (f.isAbsolute() == false)
			f = new RelativeFile(rootDir,text);
		setValue(f);
	}

	public static void setRootDir(File dir) {
		rootDir = dir;
	}
}
