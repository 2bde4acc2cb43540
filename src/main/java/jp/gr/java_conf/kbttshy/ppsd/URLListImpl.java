/*
 * Base for URL lists that fill themselves lazily. The first call to subPut, subExist, elements or
 * lastElement creates the backing PureURLList and calls init, and reset discards it and loads
 * again. A subclass's init is expected to call setup with (pointer, title) pairs, which resolves
 * each pointer, drops mailto links and stores an AutoDownload per entry.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public abstract class URLListImpl extends ExtendURLItemCollection implements URLList {

    /**
     * Null until first access; setup writes into it, so init must run only after it has been
     * assigned, as each caller here does.
     */
    protected URLItemCollection pureURLList;

    public abstract void init();

    //******************************************************************
    public URLListImpl(PPSDProperties prop) {
        super(prop);
    }

    //******************************************************************
    //URLItemCollection
    //******************************************************************
    public void reset() {
        pureURLList = new PureURLList();
        init();
    }

    public void subPut(URLItemWrapper urlItemWrapper) {

        if(pureURLList == null) {
            pureURLList = new PureURLList();
            init();
        }

        pureURLList.put(urlItemWrapper);

    }

    public boolean subExist(URLItemWrapper urlItemWrapper) {
        if(pureURLList == null) {
            pureURLList = new PureURLList();
            init();
        }
        return pureURLList.exist(urlItemWrapper);
    }

    public Enumeration elements() {

        if(pureURLList == null) {
            pureURLList = new PureURLList();
            init();
        }
        return pureURLList.elements();
    }

    public URLItemWrapper lastElement() {

        if(pureURLList == null) {
            pureURLList = new PureURLList();
            init();
        }

        return pureURLList.lastElement();
    }

    //******************************************************************
    //URLListImpl
    //******************************************************************
    protected void setup(String base, Enumeration e) {

        // Each element is a two-slot array: index 0 the link as written, index 1 its title, which
        // may be null.
        for(; e.hasMoreElements();) {

            String[] anchorsDesc = (String[]) e.nextElement();

            try {

                String pointer = anchorsDesc[0];

                String location;
                if(base != null) {
                    location = new URL(new URL(base), pointer).toString();
                } else {
                    location = pointer;
                }

                // The test applies to the resolved location, so any entry beginning "mailto" is
                // dropped.
                if(location.startsWith("mailto")) {
                    continue;
                }

                // Each item keeps the base it was resolved against and this list as its parent;
                // entries that fail to parse or create are skipped without stopping the loop.
                AutoDownload urlItem = new AutoDownload(prop, location, anchorsDesc[1], base);

                urlItem.setParentURLList(this);
                pureURLList.put(urlItem);

            } catch(MalformedURLException exception) {
                //ignore
            } catch(IOException exception) {
                //ignore
            }

        }

    }

    //******************************************************************
    //URLList
    //******************************************************************
    public abstract void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown);
    
    public abstract void selectURL();
    
    public abstract boolean save();

}
