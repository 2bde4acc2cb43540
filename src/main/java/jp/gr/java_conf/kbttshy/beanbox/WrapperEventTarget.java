package jp.gr.java_conf.kbttshy.beanbox;

import java.io.Serializable;

/**
 * A WrapperEventTarget is used to describe the target of an event.
 * It stores the target Bean and the listener sent to addXXXListener.
 * We secondarily save the EventSet name which was used to select
 * this target.
 *
 */
class WrapperEventTarget implements Serializable {
	/**
	 * Keep this value unchanged so that targets serialized earlier still deserialize.
	 */
	static final long serialVersionUID = 4831901854891942741L;

	Object targetBean;
	Object targetListener;
	String eventSetName;
}
