package jp.gr.java_conf.kbttshy.beanbox;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hides and disposes the window when it is closed; with exitOnClose the program ends too.
 */
public class WindowCloser extends WindowAdapter {

	public WindowCloser(Window window, boolean exitOnClose) {
		this.window = window;
		this.exitOnClose = exitOnClose;
		window.addWindowListener(this);
	}

	public void windowClosing(WindowEvent e) {
		window.setVisible(false);
		window.dispose();
		if (exitOnClose)
			System.exit(0);
	}

	Window window;
	boolean exitOnClose;
}
