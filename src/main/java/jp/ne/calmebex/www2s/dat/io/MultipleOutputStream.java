package jp.ne.calmebex.www2s.dat.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MultipleOutputStream extends OutputStream {

    /**
     * The order of insertion is the order in which each stream gets every call.
     */
    protected Vector streams; // container of OutputStream objects

    /**
     * Creates an empty instance.
     */
    public MultipleOutputStream() {
        this.streams = new Vector();
    }

    /**
     * Creates an instance with a single OutputStream object.
     */
    public MultipleOutputStream(OutputStream out) {
        this.streams = new Vector();
        streams.addElement(out);
    }

    /**
     * Creates an instance with a Vector object as a container of
     * OutputStream objects.
     */
    public MultipleOutputStream(Vector outvector) {
        // The clone is shallow. Later changes to the caller's Vector do not affect this instance,
        // but the same stream objects are shared.
        this.streams = (Vector)outvector.clone();
    }

    /**
     * Creates an instance with an array of OutputStream objects.
     */
    public MultipleOutputStream(OutputStream[] outarray) {
        this.streams = new Vector();
        for ( int i=0; i<outarray.length; i++ ) {
            streams.addElement(outarray[i]);
        }
    }

    /**
     * Writes the specified byte to all the internal OutputStreams.
     */
    public synchronized void write(int b) throws IOException {
        Enumeration e = streams.elements();
        while(e.hasMoreElements()) {
            OutputStream out = (OutputStream)e.nextElement();
            // An exception from one stream stops the loop, so the streams after it don't receive
            // this byte.
            out.write(b);
        }
    }

    /**
     * Writes <code>b.length</code> bytes to all the internal OutputStreams.
     */
    public synchronized void write(byte b[]) throws IOException {
        Enumeration e = streams.elements();
        while(e.hasMoreElements()) {
            OutputStream out = (OutputStream)e.nextElement();
            // A stream added twice receives the data twice.
            out.write(b, 0, b.length);
        }
    }

    /**
     * Writes <code>len</code> bytes from byte array <code>b</code>
     * starting at offset <code>off</code> to all the internal OutputStreams.
     */
    public synchronized void write(byte b[], int off, int len)
          throws IOException {
        Enumeration e = streams.elements();
        while(e.hasMoreElements()) {
            OutputStream out = (OutputStream)e.nextElement();
            out.write(b,off,len);
        }
    }

    /**
     * Flushes this stream to forces any buffered output bytes to be
     * written out to all the internal OutputStreams.
     */
    public synchronized void flush() throws IOException {
        Enumeration e = streams.elements();
        while(e.hasMoreElements()) {
            OutputStream out = (OutputStream)e.nextElement();
            out.flush();
        }
    }

    /**
     * Closes this stream and all the internal OutputStreams.
     */
    public synchronized void close() throws IOException {
        IOException error = null;
        Enumeration e = streams.elements();
        while(e.hasMoreElements()) {
            OutputStream out = (OutputStream)e.nextElement();
            // If a close throws, the streams after it are still closed; the first error is thrown
            // at the end.
            try {
                out.close();
            } catch (IOException ex) {
                if (error == null) error = ex;
            }
        }
        if (error != null) throw error;
    }

    /**
     * Adds an OutputStream object to this container
     */
    public synchronized void addOutputStream(OutputStream out) {
        streams.addElement(out);
    }

    /**
     * Removes the specified OutputStream object if it is contained.
     */
    public synchronized boolean removeOutputStream(OutputStream out) {
        // Only the first occurrence is removed.
        return streams.removeElement(out);
    }

    /**
     * Removes all the OutputStream objects in this container.
     */
    public synchronized void removeAllOutputStream() {
        streams.removeAllElements();
    }

    /**
     * Tests if the specified Object is contained in this container.
     */
    public boolean contains(OutputStream out) {
        // Not synchronized here. Vector's own locking covers the single lookup.
        return streams.contains(out);
    }

}
