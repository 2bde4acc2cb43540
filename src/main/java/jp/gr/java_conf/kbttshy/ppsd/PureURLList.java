/*
 * Keeps wrappers in insertion order in a Vector and records their key strings in a Hashtable so
 * that existence checks don't scan the list.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * URLItemWrapperを追加順に保持するリスト<br>
 */
public class PureURLList extends URLItemCollection {
    private Vector urlListVector    = new Vector();
    private Hashtable urlHashtable = new Hashtable();

    /**
     * ItemWrapperをセットする<br>
     *
     * @param urlItemWrapper セットするItemWrapper
     */
    public void subPut(URLItemWrapper urlItemWrapper) {
        // Duplicates are not checked: the same key can appear twice in the Vector while the
        // Hashtable holds it once, with an empty string as a placeholder value.
        urlListVector.addElement(urlItemWrapper);
        urlHashtable.put(urlItemWrapper.getKeyString(), "");
    }
    
    /**
     * 指定したURLのItemWrapperが存在するかどうかを返す<br>
     *
     * @param urlItemWrapper 検索するurlを指定するItemWrapper
     * @return ItemWrapperの存在性
     */
    public boolean subExist(URLItemWrapper urlItemWrapper) {
        // Membership depends only on the key string, not on which wrapper instance is passed.
        if (urlHashtable.get(urlItemWrapper.getKeyString()) == null) {
            return false;
        } else {
            return true;
        }
    }

    public Enumeration elements() {
        return urlListVector.elements();
    }

    /**
     * Throws NoSuchElementException on an empty list, as Vector.lastElement does.
     */
    public URLItemWrapper lastElement() {
        return (URLItemWrapper)urlListVector.lastElement();
    }

}
