/*
 * Records accessed URL items as a set of key strings with empty placeholder values, and remembers
 * the item added last; elements enumerates those keys, not wrapper objects.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;
import java.util.Hashtable;

public class AccessURL extends URLItemCollection {
	private Hashtable urlLogDataHashtable = new Hashtable();
	private URLItemWrapper lastURLItemWrapper;

	public synchronized void subPut(URLItemWrapper urlItemWrapper) {
		urlLogDataHashtable.put(urlItemWrapper.getKeyString(), "");
		lastURLItemWrapper = urlItemWrapper;
	}

	public boolean subExist(URLItemWrapper urlItemWrapper) {
		if (urlLogDataHashtable.containsKey(urlItemWrapper.getKeyString())) return true;
		else return false;
	}

	public Enumeration elements() {
		return urlLogDataHashtable.keys();
	}

	public URLItemWrapper lastElement() {
		return lastURLItemWrapper;
	}
}
