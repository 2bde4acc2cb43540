/*
 * Property editor that stores a File and converts it to and from its absolute path text. On Java
 * 1.2 or later it offers a file chooser as its custom editor, and approving a choice there writes
 * it back through setAsText.
 */
package jp.gr.java_conf.kbttshy.appproperties;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;

public class FileEditor
    extends java.beans.PropertyEditorSupport
{
    private File value;

    /**
     * Accepts only a File or null, since any other type fails the cast; each set notifies the
     * editor's listeners.
     */
    public void setValue(Object obj)
    {
        value = (File)obj;
        firePropertyChange();
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * A relative path is resolved against the working directory, so "conf" run from /work is saved
     * as "/work/conf". A null file has no text.
     */
    public String getAsText()
    {
        return value == null ? null : value.getAbsolutePath();
    }

    public void setAsText(String text)
    {
        setValue(new File(text));
    }

    public boolean supportsCustomEditor()
    {
        Properties prop = System.getProperties();
        // Plain string comparison of the version text: '1.1.8' sorts before '1.2' and gives false,
        // while '1.8.0' gives true.
        if ("1.2".compareTo(prop.getProperty("java.version")) > 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public Component getCustomEditor()
    {
        if (supportsCustomEditor())
            return new FileSelect(this, (File)getValue());
        else
            return null;
    }

    public static class FileSelect
        extends JFileChooser
        implements ActionListener
    {
        private final FileEditor editor;


        public FileSelect(FileEditor editor, File file)
        {
            super(file);
            this.editor = editor;

            setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            setFileHidingEnabled(false); // 隠しファイルも表示
            addActionListener(this);
            setApproveButtonText("OK");
            addChoosableFileFilter(getAcceptAllFileFilter());
        }

        public void actionPerformed(java.awt.event.ActionEvent ev)
        {
            // Either way the chooser then removes itself from its container, so cancelling simply
            // closes it and leaves the value unchanged.
            if (ev.getActionCommand().equals("ApproveSelection"))
            {
                editor.setAsText(getSelectedFile().toString());
            }
            getParent().remove(this);
        }

    }
}
