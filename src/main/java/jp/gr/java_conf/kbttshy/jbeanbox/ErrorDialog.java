/*
 * Shows a MessageDialog titled Error over the given Swing frame.
 */
package jp.gr.java_conf.kbttshy.jbeanbox;

import javax.swing.JFrame;

public class ErrorDialog extends MessageDialog {

	public ErrorDialog(JFrame parent, String message){
		super(parent, "Error", message);
	}

}
