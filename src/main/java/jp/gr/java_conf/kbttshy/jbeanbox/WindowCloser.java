/*
 * Lets a JFrame be given where the AWT WindowCloser takes a Window, with the same hide, dispose
 * and optional exit.
 */
package jp.gr.java_conf.kbttshy.jbeanbox;

import javax.swing.JFrame;

public class WindowCloser extends jp.gr.java_conf.kbttshy.beanbox.WindowCloser {

	public WindowCloser(JFrame frame, boolean exitOnClose) {
		super(frame, exitOnClose);
	}

}
