/*
 * Shows a MessageDialog titled Error over the given frame.
 */
package jp.gr.java_conf.kbttshy.beanbox;

import java.awt.Frame;

public class ErrorDialog extends MessageDialog {

	public ErrorDialog(Frame parent, String message){
		super(parent, "Error", message);
	}

}
