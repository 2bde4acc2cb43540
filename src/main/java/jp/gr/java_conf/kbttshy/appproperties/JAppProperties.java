/*
 * Turns a subclass's readable and writable bean properties into a sorted, editable set. That set
 * is read from and written to a text file of key=value lines and shown in a Swing property sheet.
 * Introspection runs once, lazily, on the first load, show or listing, and records each property's
 * current value as its default text. load resets every property to that default and then applies
 * the file's lines through each property's PropertyEditor. save reads values back through the same
 * editors and writes only those that differ from the default, are already in the file or are
 * required by isSaveItem; keys are the properties' display names throughout.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.jbeanbox.PropertySheet;
import jp.gr.java_conf.kbttshy.jbeanbox.WindowCloser;
import jp.gr.java_conf.kbttshy.jbeanbox.Wrapper;
import jp.gr.java_conf.kbttshy.util.Compare;
import jp.gr.java_conf.kbttshy.util.Sort;

public abstract class JAppProperties implements Serializable,Cloneable {
	/**
	 * Maps display name to PropertyDescriptor for every listed property; filled by init and used
	 * to match file keys to setters.
	 */
	private Hashtable hashtable = new Hashtable();
	/**
	 * Holds the default text of each property, by display name, taken from its getter during init
	 * before any file is applied.
	 */
	private Properties initialProperty = new Properties();
	private Properties originalProperty = new Properties();
	/**
	 * Holds the listed descriptors in display-name order; it stays null until init runs, and that
	 * null is what triggers init.
	 */
	private Vector sortedVector;

	private JFrame base;
	/**
	 * Created on the first show and reused by later calls; transient, so it is not serialized with
	 * the rest.
	 */
	private transient WindowCloser closer;
	private File propertyFile;
	private String title;

	public JAppProperties(String title,String propertyFile) {
		this(title,new File(propertyFile));
	}

	/**
	 * Lets a subclass force a key into every save even when its value equals the default and the
	 * file did not hold it.
	 */
	public abstract boolean isSaveItem(String itemName);

	public JAppProperties(String title,File propertyFile) {
		this.title = title;
		base = new JFrame();
		setPropertyFile(propertyFile);

		// Registered here, before the lazy init, so File-typed properties find an editor and are
		// listed.
		PropertyEditorManager.registerEditor(File.class,FileEditor.class);
	}

	private void setPropertyFile(String propertyFile) {
		setPropertyFile(new File(propertyFile));
	}

	private void setPropertyFile(File propertyFile) {
		this.propertyFile = propertyFile;
	}

	private void init() {
		// Starts empty so that a failed introspection leaves no properties listed instead of a
		// null array.
		PropertyDescriptor[] properties = new PropertyDescriptor[0];
		try {
			// Includes inherited properties such as class from getClass; that one has no setter
			// and is dropped below.
			BeanInfo beanInfo = Introspector.getBeanInfo(getClass());
			properties = beanInfo.getPropertyDescriptors();
		} catch (IntrospectionException ex) {
			System.err.println(getClass().getName() + ": Couldn't introspect");
		}

		Vector propertyVector = new Vector();
		for (int i=0;i<properties.length;i++) {

			Method getter = properties[i].getReadMethod();
			if (getter == null)
				continue;

			// Only properties with both a getter and a setter are kept, since load sets each one
			// and save reads it back.
			if (properties[i].getWriteMethod() == null)
				continue;

			PropertyDescriptor property = properties[i];
			PropertyEditor propertyEditor = getPropertyEditor(property);
			// A type with no editor cannot be turned to or from text, so it is left out of
			// loading, saving and the sorted list.
			if (propertyEditor == null) {
				continue;
			}

			hashtable.put(property.getDisplayName(),property);
			propertyVector.addElement(property);

			// remember the default value of each property
			try {
				// If the getter throws, or its value has no text (null), the property stays listed but
				// has no recorded default.
				Object[] args = new Object[0];
				Object value = getter.invoke(this,args);
				propertyEditor.setValue(value);
				if (propertyEditor.getAsText() != null)
					initialProperty.put(property.getDisplayName(),propertyEditor.getAsText());
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		// Sort receives the collected descriptors and a comparator on display names, so
		// bookmarkFile, for example, comes before dataDir.
		sortedVector = new Sort(propertyVector,new Compare() {
			public int compare(Object object1,Object object2) {
				return ((PropertyDescriptor)object1).getDisplayName().compareTo(((PropertyDescriptor)object2).getDisplayName());
			}
		}).getVector();
	}

	private PropertyDescriptor getPropertyDescriptor(String key) {
		return (PropertyDescriptor)hashtable.get(key);
	}

	/**
	 * Every public path goes through this or checks sortedVector, so init runs before any property
	 * is used.
	 */
	private Vector getSortedVector() {
		if (sortedVector == null)
			init();
		return sortedVector;
	}

	private Enumeration elements() {
		return getSortedVector().elements();
	}

	/**
	 * Prints each listed property and its getter result to standard error in sorted order; a
	 * failing getter is printed and the loop goes on.
	 */
	public void print() {
		Enumeration enumeration = elements();
		while (enumeration.hasMoreElements()) {
			PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();

			Object result;
			Method getter = property.getReadMethod();
			try {
				Object[] args = new Object[0];
				result = getter.invoke(this,args);
				System.err.println(property.getDisplayName() + ":" + result);
			} catch (InvocationTargetException e) {
				System.err.println(e);
			} catch (IllegalAccessException e) {
				System.err.println(e);
			}
		}
	}

	public void load() throws IOException {
		read(propertyFile);
	}

	private void read(String fileName) throws IOException {
		read(new File(fileName));
	}

	private void read(File file) throws IOException {
		read(new FileInputStream(file));
	}

	private void read(InputStream input) throws IOException {
		// Forces init before anything is set, so defaults come from the original getter values and
		// not from values already loaded.
		getSortedVector();
		// Resetting to defaults first makes a key missing from the file revert to its default
		// instead of keeping a value from an earlier load.
		setProperty(initialProperty);

		Properties prop = new Properties();
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		// A read error ends parsing quietly; the lines read so far are still applied, and the
		// stream is closed in any case.
		try {
			String s;
			while ((s = in.readLine()) != null) {
				// The line is split at the first '=' only, with no trimming or escapes, so a=b=c
				// gives key a and value b=c. Lines without '=' are skipped, and a repeated key
				// keeps its last value.
				int point = s.indexOf("=");
				if (point < 0)
					continue;
				String key = s.substring(0,point);
				String value = s.substring(point+1);
				prop.put(key,value);
			}
		} catch (IOException e) {
		} finally {
			in.close();
		}
		setProperty(prop);
	}

	/**
	 * Keys that name no listed property are ignored, and each value goes from text to editor to
	 * setter. For example, portNo=9090 becomes the int 9090 and is passed to setPortNo.
	 */
	private void setProperty(Properties prop) {
		Enumeration enumeration = prop.propertyNames();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			PropertyDescriptor property = getPropertyDescriptor(key);
			if (property == null)
				continue;

			Method setter = property.getWriteMethod();
			if (setter == null)
				continue;

			PropertyEditor propertyEditor = getPropertyEditor(property);
			if (propertyEditor == null)
				continue;

			try {
				// A text the editor refuses or a failing setter is printed, and the remaining keys
				// are still applied.
				propertyEditor.setAsText(prop.getProperty(key));
				Object[] args = new Object[1];
				args[0] = propertyEditor.getValue();
				setter.invoke(this,args);
			} catch (IllegalArgumentException e) {
				System.err.println(e);
			} catch (InvocationTargetException e) {
				System.err.println(e);
			} catch (IllegalAccessException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Rewrites the whole file from the current values. Keys in the old file that are not listed
	 * properties are not written back, nor are values with no text (null). A getter that fails
	 * stops the save with an IOException and leaves the file as it was.
	 */
	public void save() throws IOException {
		// This local map is filled with Properties.load, so its key parsing can differ from the
		// plain split at '=' used by read.
		Properties originalProperty = new Properties();
		try {
			InputStream input = new FileInputStream(propertyFile);
			originalProperty.load(input);
			input.close();
		} catch (IOException e) {
			originalProperty.load(new NullInputStream());
		}

		// getParent is null for a bare file name, which lives in the current directory and needs
		// no directories made.
		if (propertyFile.getParent() != null) {
			File parentDir = new File(propertyFile.getParent());
			if (parentDir.exists() == false)
				parentDir.mkdirs();
		}

		// The lines are gathered first; the file is only opened once they are all there.
		java.io.StringWriter lines = new java.io.StringWriter();
		PrintWriter printWriter = new PrintWriter(lines);
		Enumeration enumeration = elements();
		while (enumeration.hasMoreElements()) {
			PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();
			String key = property.getDisplayName();

			PropertyEditor propertyEditor = getPropertyEditor(property);
			if (propertyEditor == null)
				continue;

			Method getter = property.getReadMethod();
			try {
				Object[] args = new Object[0];
				Object value = getter.invoke(this,args);
				propertyEditor.setValue(value);
				// A value with no text is left out, so on the next load that key reverts to its
				// default.
				if (propertyEditor.getAsText() == null)
					continue;

				// values still at their defaults are only written if required or already present in the file
				if ((isSaveItem(key) == false) && (originalProperty.getProperty(key) == null) && (propertyEditor.getAsText().equals(initialProperty.getProperty(key))))
					continue;

				printWriter.println(property.getDisplayName() + "=" + propertyEditor.getAsText());
			} catch (InvocationTargetException e) {
				throw new IOException(key + ": " + e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new IOException(key + ": " + e);
			}
		}
		printWriter.flush();
		printWriter.close();
		// Opening the stream truncates the file, so every skip or exception above has to happen
		// before this point.
		printWriter = new PrintWriter(new FileOutputStream(propertyFile));
		printWriter.print(lines);
		printWriter.close();

	}

	private void write(String fileName) throws IOException {
		write(new File(fileName));
	}

	private void write(File file) throws IOException {
		OutputStream output = new FileOutputStream(file);
		write(output);
		output.close();
	}

	/**
	 * Unlike save, this writes every listed property with no default filtering, and a null text
	 * appears as the word null. Getter failures are printed and skipped, and the stream is flushed
	 * but left open for the caller.
	 */
	private void write(OutputStream output) throws IOException {
		PrintWriter printWriter = new PrintWriter(output);
		Enumeration enumeration = elements();
		while (enumeration.hasMoreElements()) {
			PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();

			PropertyEditor propertyEditor = getPropertyEditor(property);
			if (propertyEditor == null)
				continue;

			Method getter = property.getReadMethod();
			try {
				Object[] args = new Object[0];
				Object value = getter.invoke(this,args);
				propertyEditor.setValue(value);

				printWriter.println(property.getDisplayName() + "=" + propertyEditor.getAsText());
			} catch (InvocationTargetException e) {
				System.err.println(e);
			} catch (IllegalAccessException e) {
				System.err.println(e);
			}
		}
		printWriter.flush();
	}

	public void show() {
		show(title);
	}

	/**
	 * Each call adds a new property sheet and button panel to the shared frame's content pane,
	 * which dispose empties again.
	 */
	public void show(String title) {
		base.setTitle(title);

		// Runs init before the sheet is built, so defaults are recorded before any edit is made.
		if (sortedVector == null)
			init();

		System.getProperties();

		if (closer == null)
			closer = new WindowCloser(base,true);

		base.setBackground(Color.lightGray);
		base.setBounds(0,0,100,100);
		final Wrapper target = new Wrapper(this,"sample","sample");
		final PropertySheet propertySheet = new PropertySheet(base,target);

		base.getContentPane().add("Center",propertySheet);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,15,5));
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// After load changes the values, the same target is handed to the sheet again
					// and the frame is repacked and shown.
					load();
					propertySheet.setTarget(target);
					base.pack();
					base.show();
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		});
		buttonPanel.add(loadButton);

		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Save failures, including a failing getter, are only printed, and the frame
					// stays open.
					save();
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		});
		buttonPanel.add(saveButton);

		JButton restartButton = new JButton("Restart");
		restartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				restart();
			}
		});
		buttonPanel.add(restartButton);

		base.getContentPane().add("South",buttonPanel);
		base.pack();

		base.show();
	}

	public abstract void restart();

	/**
	 * Hides the frame and removes its content without calling JFrame.dispose, so show can rebuild
	 * it later.
	 */
	public void dispose() {
		base.getContentPane().removeAll();
		base.setVisible(false);
	}

	public boolean isVisible() {
		return base.isVisible();
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares this object's frame, maps and sorted
	 * list.
	 */
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An editor class named on the descriptor takes precedence, and if it cannot be instantiated
	 * the property gets no editor at all rather than the type's registered one. Otherwise
	 * PropertyEditorManager looks one up by property type, and that lookup may return null.
	 */
	private PropertyEditor getPropertyEditor(PropertyDescriptor property) {
		Class type = property.getPropertyType();
		PropertyEditor propertyEditor = null;
		Class editorClass = property.getPropertyEditorClass();
		if (editorClass != null) {
			try {
				propertyEditor = (PropertyEditor)editorClass.newInstance();
			} catch (Exception ex) {
				return null;
			}
		}
		if (propertyEditor == null)
			propertyEditor = PropertyEditorManager.findEditor(type);
		return propertyEditor;
	}

}
