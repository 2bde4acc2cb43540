/*
 * Lets a caller holding a Swing JFrame open the AWT MessageDialog, which accepts it because a
 * JFrame is a Frame.
 */
package jp.gr.java_conf.kbttshy.jbeanbox;

import javax.swing.JFrame;

public class MessageDialog extends jp.gr.java_conf.kbttshy.beanbox.MessageDialog {

	public MessageDialog(JFrame frame, String title, String message) {
		super(frame, title, message);
	}

}
