/*
 * A File subtype built exactly like File, so it can be told apart by type.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.io.File;

public class RelativeFile extends File {
	public RelativeFile(String name) {
		super(name);
	}

	public RelativeFile(String dir,String name) {
		super(dir,name);
	}

	public RelativeFile(File dir,String name) {
		super(dir,name);
	}
}
