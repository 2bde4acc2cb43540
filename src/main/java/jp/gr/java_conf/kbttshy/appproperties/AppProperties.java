/*
 * Base class that turns a subclass's read/write bean properties into a settings file and an AWT
 * property-sheet window. The first call that needs the property list introspects the subclass. It
 * keeps each read/write property that has a property editor, records the editor text of its
 * current value as the default, and orders the list by display name. load resets every property to
 * those defaults, then applies key=value lines from the file through the editors and setters. save
 * turns the getter values back into text and rewrites the file. Subclasses decide through
 * isSaveItem which unchanged keys are still written, and supply restart for the window's Restart
 * button.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.Compare;
import jp.gr.java_conf.kbttshy.util.Sort;

public abstract class AppProperties
    implements java.io.Serializable, Cloneable
{
    /**
     * Descriptors keyed by display name, which is also the key text used in the file; filled by
     * init.
     */
    private Hashtable hashtable = new Hashtable();
    /**
     * Registered descriptors in display-name order; null until init runs, and that null is how the
     * lazy set-up is detected.
     */
    private Vector sortedVector;

    /**
     * Editor text of each property's value as it was when init first ran, used both to reset
     * before a load and to spot changed values on save.
     */
    private Properties initialProperty = new Properties();
    private Properties originalProperty = new Properties();

    /**
     * Settings window, created lazily by show or isVisible and reused across calls.
     */
    private Frame base;
    private transient jp.gr.java_conf.kbttshy.beanbox.WindowCloser closer;
    /**
     * Last bounds of the window, recorded by dispose.
     */
    private Rectangle baseRectangle;
    private File propertyFile;
    private String title;

    public abstract boolean isSaveItem(String key);
    public abstract void restart();

    public AppProperties(String title, String propertyFile)
    {
        this(title, new File(propertyFile));
    }

    /**
     * The FileEditor registration goes through the global PropertyEditorManager, so it applies to
     * every File lookup in the JVM, not only to this object; no file is read here.
     */
    public AppProperties(String title, File propertyFile)
    {
        this.title = title;
        setPropertyFile(propertyFile);
        // File properties are edited with FileEditor
        java.beans.PropertyEditorManager.registerEditor(File.class, FileEditor.class);
    }

    private void setPropertyFile(String propertyFile)
    {
        setPropertyFile(new File(propertyFile));
    }
    private void setPropertyFile(File propertyFile)
    {
        this.propertyFile = propertyFile;
    }

    /**
     * Must run before any lookup by key, because getPropertyDescriptor returns null for every key
     * until the table is filled. A property is skipped when it lacks a getter or a setter, so
     * read-only ones such as the class property never appear, or when getPropertyEditor finds no
     * editor. An introspection failure is only reported and leaves an empty list.
     */
    private void init()
    {
        PropertyDescriptor[] properties= new PropertyDescriptor[0];
        try
        {
            BeanInfo beanInfo= Introspector.getBeanInfo(getClass());
            properties= beanInfo.getPropertyDescriptors();
        }
        catch (IntrospectionException ex)
        {
            System.err.println(getClass().getName() +
                ": Couldn't introspect");
        }
        Vector propertyVector = new Vector();
        for (int i = 0; i < properties.length; i++)
        {
            Method getter = properties[i].getReadMethod();
            if ((getter == null) ||
                (properties[i].getWriteMethod() == null))
                continue;
            PropertyDescriptor property = properties[i];
            PropertyEditor propertyEditor = getPropertyEditor(property);
            if (propertyEditor != null)
            {
                // If two properties share a display name, the later one wins in the table while
                // both stay in the list.
                hashtable.put(property.getDisplayName(), property);
                propertyVector.addElement(property);
                try
                {
                    Object[] args = {};
                    // If the getter throws, or its value has no text (null), the property is
                    // still registered but gets no initial text.
                    Object value = getter.invoke(this, args);
                    propertyEditor.setValue(value);
                    if (propertyEditor.getAsText() != null)
                        initialProperty.put(property.getDisplayName(),
                                            propertyEditor.getAsText());
                }
                catch (InvocationTargetException e)
                {
                }
                catch (IllegalAccessException e)
                {
                }
            }
        }
        // The collected descriptors go to Sort with a comparator on display names, so 'height'
        // comes before 'width'; the resulting vector is what print, save and write walk.
        sortedVector = new Sort(propertyVector, new Compare() {
            public int compare(Object object1, Object object2)
            {
                return ((PropertyDescriptor)object1).getDisplayName().compareTo(
                    ((PropertyDescriptor)object2).getDisplayName());
            }
        }).getVector();
    }

    private PropertyDescriptor getPropertyDescriptor(String key)
    {
        return (PropertyDescriptor)hashtable.get(key);
    }

    /**
     * Every path that walks the properties comes through here, so callers never need to call init
     * themselves.
     */
    private Vector getSortedVector()
    {
        if (sortedVector == null)
        {
            init();
        }
        return sortedVector;
    }

    private Enumeration elements()
    {
        return getSortedVector().elements();
    }

    /**
     * Prints the raw getter values through toString, not editor text, to standard error; a failing
     * getter is reported and the loop goes on.
     */
    public void print()
    {
        Enumeration enumeration = elements();
        while (enumeration.hasMoreElements())
        {
            PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();
            Method getter = property.getReadMethod();
            try
            {
                Object[] args = {};
                Object value = getter.invoke(this, args);
                System.err.println(property.getDisplayName() + ":" + value);
            }
            catch (InvocationTargetException e)
            {
                System.err.println(e);
            }
            catch (IllegalAccessException e)
            {
                System.err.println(e);
            }
        }
    }

    /**
     * Throws if the property file cannot be opened; a read error partway through is printed, and
     * the lines read before it are still applied.
     */
    public void load() throws IOException
    {
        read(propertyFile);
    }
    private void read(String fileName) throws IOException
    {
        read(new File(fileName));
    }
    private void read(File file) throws IOException
    {
        read(new FileInputStream(file));
    }
    private void read(InputStream input) throws IOException
    {
        // Forces init so the table is filled and initialProperty holds the defaults before either
        // is used below.
        getSortedVector();
        // Resetting to the defaults first means a key missing from the file reverts to its initial
        // value instead of keeping whatever was set before.
        setProperty(initialProperty);
        Properties prop = new Properties();
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        try
        {
            String s;
            while ((s = in.readLine()) != null)
            {
                // Splits at the first '=' only, so 'path=a=b' gives key 'path' and value 'a=b';
                // nothing is trimmed, and lines with no '=', blank ones included, are skipped. A
                // repeated key keeps its last value.
                int point = s.indexOf("=");
                if (point < 0) continue;
                String key = s.substring(0, point);
                String value = s.substring(point + 1);
                prop.put(key, value);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            in.close();
        }
        setProperty(prop);
    }
    /**
     * Keys that match no display name are ignored. A text the editor refuses, or a value the
     * setter refuses, is printed and the remaining keys are still applied.
     */
    private void setProperty(Properties prop)
    {
        Enumeration enumeration = prop.propertyNames();
        while (enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            PropertyDescriptor property = getPropertyDescriptor(key);
            if (property == null)
                continue;
            Method setter = property.getWriteMethod();
            if (setter == null)
                continue;
            PropertyEditor propertyEditor = getPropertyEditor(property);
            if (propertyEditor == null) continue;
            try
            {
                // If setAsText throws IllegalArgumentException the setter is not called, and the
                // property keeps the default that was applied just before.
                propertyEditor.setAsText(prop.getProperty(key));
                Object[] args = {propertyEditor.getValue()};
                setter.invoke(this, args);
            }
            catch (IllegalArgumentException e)
            {
                System.err.println(e);
            }
            catch (InvocationTargetException e)
            {
                System.err.println(e);
            }
            catch (IllegalAccessException e)
            {
                System.err.println(e);
            }
        }
    }

    /**
     * The existing file is read only to learn which keys it already holds; an unreadable file
     * counts as having none. The file is then fully rewritten, so only known properties remain in
     * it. A value that has no text (null) is not written; a getter that fails stops the save with
     * an IOException and leaves the file as it was.
     */
    public void save() throws IOException
    {
        Properties originalProperty = new Properties();
        try
        {
            InputStream input = new FileInputStream(propertyFile);
            originalProperty.load(input);
            input.close();
        }
        catch (IOException e)
        {
            originalProperty.load(new jp.gr.java_conf.kbttshy.io.NullInputStream());
        }
        // Missing parent directories are created so the later FileOutputStream can open the file;
        // a bare name with no directory part has no parent and skips this.
        File parentDir = propertyFile.getParentFile();
        if (parentDir != null && ! parentDir.exists())
            parentDir.mkdirs();
        // The lines are gathered first; the file is only opened once they are all there.
        java.io.StringWriter lines = new java.io.StringWriter();
        PrintWriter printWriter =
            new PrintWriter(lines);
        Enumeration enumeration = elements();
        while (enumeration.hasMoreElements())
        {
            PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();
            String key = property.getDisplayName();
            PropertyEditor propertyEditor = getPropertyEditor(property);
            if (propertyEditor == null) continue;
            Method getter = property.getReadMethod();
            try
            {
                Object[] args = {};
                Object value = getter.invoke(this, args);
                propertyEditor.setValue(value);
                if (propertyEditor.getAsText() == null) continue;
                // Unchanged defaults are only written when requested or already in the file
                if ((isSaveItem(key) ||
                        originalProperty.getProperty(key) != null) ||
                    (!propertyEditor.getAsText().equals(initialProperty.getProperty(key))))
                {
                    // Example with a default of '10': a current '10' is written only if isSaveItem
                    // says so or the file already had the key, while '12' is written regardless.
                    printWriter.println(property.getDisplayName() + "=" +
                        propertyEditor.getAsText());
                }
            }
            catch (InvocationTargetException e)
            {
                // The message combines the display name with the exception the getter itself
                // threw.
                throw new IOException(key + ": " + e.getTargetException());
            }
            catch (IllegalAccessException e)
            {
                throw new IOException(key + ": " + e);
            }
        }
        printWriter.flush();
        printWriter.close();
        // Opening the FileOutputStream truncates the file, which is why it happens only after
        // every line has been built.
        printWriter = new PrintWriter(new FileOutputStream(propertyFile));
        printWriter.print(lines);
        printWriter.close();
    }
    private void write(String fileName) throws IOException
    {
        write(new File(fileName));
    }
    private void write(File file) throws IOException
    {
        OutputStream output = new FileOutputStream(file);
        write(output);
        output.close();
    }
    /**
     * Unlike save, writes every registered property with no filtering, so a null editor text
     * appears as 'key=null'; a failing getter is printed and skipped. The stream is flushed but
     * left open for the caller.
     */
    private void write(OutputStream output) throws IOException
    {
        PrintWriter printWriter = new PrintWriter(output);
        Enumeration enumeration = elements();
        while (enumeration.hasMoreElements())
        {
            PropertyDescriptor property = (PropertyDescriptor)enumeration.nextElement();
            PropertyEditor propertyEditor = getPropertyEditor(property);
            if (propertyEditor == null) continue;
            Method getter = property.getReadMethod();
            try
            {
                Object[] args = {};
                Object value = getter.invoke(this, args);
                propertyEditor.setValue(value);
                printWriter.println(property.getDisplayName() + "=" +
                    propertyEditor.getAsText());
            }
            catch (InvocationTargetException e)
            {
                System.err.println(e);
            }
            catch (IllegalAccessException e)
            {
                System.err.println(e);
            }
        }
        printWriter.flush();
    }

    public void show()
    {
        show(title);
    }
    /**
     * Fills the window on each call: a property sheet on a wrapper around this object in the
     * centre, and Load, Save and Restart buttons below. The frame and window closer are created
     * only once and then reused.
     */
    public void show(String title)
    {
        if (base == null)
            base = new Frame();
        base.setTitle(title);
        // Captures the defaults before the sheet can change any value, since init reads them from
        // the getters.
        if (sortedVector == null)
            init();
        if (closer == null)
            closer = new jp.gr.java_conf.kbttshy.beanbox.WindowCloser(base, true);
        base.setBackground(java.awt.Color.lightGray);
        base.setBounds(0,0,100,100);
        final jp.gr.java_conf.kbttshy.beanbox.Wrapper target =
            new jp.gr.java_conf.kbttshy.beanbox.Wrapper(this, "sample", "sample");
        final jp.gr.java_conf.kbttshy.beanbox.PropertySheet propertySheet =
            new jp.gr.java_conf.kbttshy.beanbox.PropertySheet(base, target);
        base.add("Center", propertySheet);
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 5));
        Button loadButton = new Button("Load");
        loadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    load();
                    // After load has changed the values through the setters, the sheet is pointed
                    // at the same wrapper again and the window is repacked.
                    propertySheet.setTarget(target);
                    base.pack();
                    base.show();
                }
                catch (IOException e)
                {
                    System.err.println(e);
                }
            }
        });
        buttonPanel.add(loadButton);
        Button saveButton = new Button("Save");
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    save();
                }
                catch (IOException e)
                {
                    System.err.println(e);
                }
            }
        });
        buttonPanel.add(saveButton);
        Button restartButton = new Button("Restart");
        restartButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // What restarting means is left to the subclass.
                restart();
            }
        });
        buttonPanel.add(restartButton);
        base.add("South", buttonPanel);
        base.pack();
        base.show();
    }

    /**
     * Requires an earlier show or isVisible, since base is null until then. Removing all children
     * lets the next show add a fresh sheet and buttons; the frame is only hidden, not released.
     */
    public void dispose()
    {
        baseRectangle = base.getBounds();
        base.removeAll();
        base.setVisible(false);
    }

    /**
     * Creates the frame when missing, so before the first show the answer is false rather than a
     * null dereference.
     */
    public boolean isVisible()
    {
        if (base == null)
            base = new Frame();
        return base.isVisible();
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the descriptor table, the default
     * properties and the window with this object. Null comes back only if
     * CloneNotSupportedException is raised.
     */
    protected Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An editor class set on the descriptor wins; if it cannot be instantiated the property gets
     * no editor at all, with no fallback. Otherwise the PropertyEditorManager lookup by property
     * type is used, which for File yields FileEditor. A null result makes init, setProperty, save
     * and write skip the property.
     */
    private PropertyEditor getPropertyEditor(PropertyDescriptor property)
    {
        Class type = property.getPropertyType();
        PropertyEditor propertyEditor = null;
        Class editorClass = property.getPropertyEditorClass();
        if (editorClass != null)
        {
            try
            {
                propertyEditor = (PropertyEditor)editorClass.newInstance();
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        if (propertyEditor == null)
            propertyEditor = PropertyEditorManager.findEditor(type);
        return propertyEditor;
    }

}
