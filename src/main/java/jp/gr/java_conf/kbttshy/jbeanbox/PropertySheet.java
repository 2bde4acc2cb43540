package jp.gr.java_conf.kbttshy.jbeanbox;

import javax.swing.JFrame;

/**
 * The AWT sheet in a JFrame; setTarget takes this package's Wrapper as well.
 */
public class PropertySheet extends jp.gr.java_conf.kbttshy.beanbox.PropertySheet {

	public PropertySheet(JFrame frame, Wrapper target) {
		super(frame, target);
	}

}
