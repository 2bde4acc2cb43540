package jp.gr.java_conf.kbttshy.beanbox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A modal dialog with the message and an OK button. The constructor shows it and returns when it
 * is closed.
 */
public class MessageDialog extends Dialog {

	public MessageDialog(Frame frame, String title, String message) {
		super(frame, title, true);
		new WindowCloser(this, false);
		add("Center", new Label(message, Label.CENTER));
		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				dispose();
			}
		});
		buttons.add(ok);
		add("South", buttons);
		pack();
		// over the middle of the frame
		Rectangle b = frame.getBounds();
		setLocation(Math.max(0, b.x + (b.width - getSize().width) / 2),
			Math.max(0, b.y + (b.height - getSize().height) / 2));
		setVisible(true);
	}

}
