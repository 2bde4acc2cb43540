/*
 * Abstract collection whose public put and exist wrap any URLItem in a URLItemWrapper before
 * calling the subclass hooks. Subclasses therefore only ever see wrappers, which compare by URL
 * string. Enumeration and the last element are left to subclasses.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;

/**
 * URLItem の集合。要素は URLItemWrapper に包んで持つ。
 */
public abstract class URLItemCollection {

    public abstract void subPut(URLItemWrapper urlItemWrapper);

    public abstract boolean subExist(URLItemWrapper urlItemWrapper);

    public abstract Enumeration elements();

    public abstract URLItemWrapper lastElement();

    public void put(URLItem urlItem) {
        subPut(wrap(urlItem));
    }

    public boolean exist(URLItem urlItem) {
        return subExist(wrap(urlItem));
    }

    /**
     * An existing wrapper is passed through unchanged. Wrapping it again would put a wrapper
     * inside a wrapper, and the AutoDownload casts in URLItemWrapper would then throw
     * ClassCastException.
     */
    private static URLItemWrapper wrap(URLItem urlItem) {
        if (urlItem instanceof URLItemWrapper) {
            return (URLItemWrapper) urlItem;
        }
        return new URLItemWrapper(urlItem);
    }
}
