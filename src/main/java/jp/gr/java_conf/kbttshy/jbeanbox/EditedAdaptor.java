package jp.gr.java_conf.kbttshy.jbeanbox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Private class that I use to connect up PropertyChange events
 * from a PropertyEditor to a PropertySheet.
 *
 */
class EditedAdaptor implements PropertyChangeListener {
	/**
	 * Forwards every property change from an editor straight to this one sheet, unfiltered.
	 */
	EditedAdaptor(PropertySheet ps) {
		sink = ps;
	}
	PropertySheet sink;
	public void propertyChange(PropertyChangeEvent evt) {
		sink.wasModified(evt);
	}
}
