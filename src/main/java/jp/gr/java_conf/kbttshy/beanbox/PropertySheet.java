package jp.gr.java_conf.kbttshy.beanbox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * One row for each property of the wrapped bean that has a getter, a setter and a PropertyEditor:
 * a Choice when the editor has tags, else a TextField, and a button for the editor's custom
 * editor. An edit goes through the editor to the bean's setter; a refused value opens an
 * ErrorDialog and the row shows the bean's value again. The rows scroll, so the sheet is never
 * taller than the screen.
 */
public class PropertySheet extends Panel {

	public PropertySheet(Frame frame, Wrapper target) {
		this.frame = frame;
		setLayout(new BorderLayout());
		rows.setLayout(new GridBagLayout());
		PropertyDescriptor[] all = new PropertyDescriptor[0];
		try {
			all = Introspector.getBeanInfo(target.getBean().getClass()).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			System.err.println(e);
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 4, 1, 4);
		for (int i = 0; i < all.length; i++) {
			if (all[i].getReadMethod() == null || all[i].getWriteMethod() == null)
				continue;
			PropertyEditor editor = findEditor(all[i]);
			if (editor == null)
				continue;
			final int row = properties.size();
			properties.addElement(all[i]);
			editors.addElement(editor);
			editor.addPropertyChangeListener(new EditedAdaptor(this));

			c.gridy = row;
			c.gridx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			rows.add(new Label(all[i].getDisplayName()), c);

			Component view;
			String[] tags = editor.getTags();
			if (tags != null) {
				final Choice choice = new Choice();
				for (int j = 0; j < tags.length; j++)
					choice.add(tags[j]);
				choice.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						commit(row, choice.getSelectedItem());
					}
				});
				view = choice;
			} else {
				final TextField field = new TextField(30);
				field.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						commit(row, field.getText());
					}
				});
				field.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						commit(row, field.getText());
					}
				});
				view = field;
			}
			views.addElement(view);
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			rows.add(view, c);

			if (editor.supportsCustomEditor()) {
				Button button = new Button("...");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						customEdit(row);
					}
				});
				c.gridx = 2;
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0;
				rows.add(button, c);
			}
		}
		scroll.add(rows);
		scroll.getVAdjustable().setUnitIncrement(20);	// a row for each step of the arrows and the wheel
		add("Center", scroll);
		setTarget(target);
	}

	/**
	 * The rows' size, but no taller than the screen less ROOM.
	 */
	public Dimension getPreferredSize() {
		Dimension size = rows.getPreferredSize();
		// The left and top insets are the border; the right and bottom ones hold the scrollbars
		// while these show.
		Insets insets = scroll.getInsets();
		size.width += 2 * insets.left + scroll.getVScrollbarWidth();
		size.height = Math.min(size.height + 2 * insets.top,
			Toolkit.getDefaultToolkit().getScreenSize().height - ROOM);
		return size;
	}

	/**
	 * Shows the current values of the target's bean.
	 */
	public void setTarget(Wrapper target) {
		bean = target.getBean();
		for (int i = 0; i < properties.size(); i++)
			display(i);
	}

	/**
	 * Called through EditedAdaptor when an editor's value changes: the value goes to the bean's
	 * setter, and the row shows the bean's value.
	 */
	public void wasModified(PropertyChangeEvent evt) {
		if (loading)
			return;
		int row = editors.indexOf(evt.getSource());
		try {
			Object[] args = {editor(row).getValue()};
			property(row).getWriteMethod().invoke(bean, args);
			display(row);
		} catch (InvocationTargetException e) {
			refuse(row, e.getTargetException());
		} catch (Exception e) {
			refuse(row, e);
		}
	}

	/**
	 * Unchanged text is not committed again, e.g. when the field loses focus to the ErrorDialog.
	 */
	void commit(int row, String text) {
		if (text.equals(editor(row).getAsText()))
			return;
		try {
			editor(row).setAsText(text);
		} catch (IllegalArgumentException e) {
			refuse(row, e);
		}
	}

	void customEdit(int row) {
		final Dialog dialog = new Dialog(frame, property(row).getDisplayName(), true);
		new WindowCloser(dialog, false);
		// The custom editor removes itself from the dialog when it is done.
		dialog.addContainerListener(new ContainerAdapter() {
			public void componentRemoved(ContainerEvent e) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		dialog.add("Center", editor(row).getCustomEditor());
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * The row is restored before the dialog opens.
	 */
	void refuse(int row, Throwable e) {
		display(row);
		new ErrorDialog(frame, e.toString());
	}

	void display(int row) {
		PropertyEditor editor = editor(row);
		loading = true;
		try {
			Object[] args = {};
			editor.setValue(property(row).getReadMethod().invoke(bean, args));
		} catch (Exception e) {
			System.err.println(e);
		} finally {
			loading = false;
		}
		Component view = (Component)views.elementAt(row);
		if (view instanceof Choice)
			((Choice)view).select(editor.getAsText());
		else
			((TextField)view).setText(editor.getAsText());
	}

	PropertyDescriptor property(int row) {
		return (PropertyDescriptor)properties.elementAt(row);
	}

	PropertyEditor editor(int row) {
		return (PropertyEditor)editors.elementAt(row);
	}

	/**
	 * The descriptor's editor class first, else the one registered for the type.
	 */
	static PropertyEditor findEditor(PropertyDescriptor property) {
		Class editorClass = property.getPropertyEditorClass();
		if (editorClass != null) {
			try {
				return (PropertyEditor)editorClass.newInstance();
			} catch (Exception e) {
				return null;
			}
		}
		return PropertyEditorManager.findEditor(property.getPropertyType());
	}

	static final int ROOM = 150;	// for the title bar, the buttons below the sheet and a task bar
	Frame frame;
	Panel rows = new Panel();
	ScrollPane scroll = new ScrollPane();
	Object bean;
	Vector properties = new Vector();	// PropertyDescriptor of each row
	Vector editors = new Vector();	// PropertyEditor of each row
	Vector views = new Vector();	// Choice or TextField of each row
	boolean loading;	// set while the sheet itself sets an editor's value
}
