package jp.gr.java_conf.kbttshy.beanbox;

/**
 * This class describes an event listener that we should
 * generate on an adaptor objects.  This is similar in format
 * to an EventInfo object and an EventDescriptor object.
 *
 */
public class WrapperEventInfo {

	/**
	 * Arguments are stored as given, with no null checks, and the getters return them unchanged.
	 */
	public WrapperEventInfo (Object tb, String adaptorClassName, String en)
	{
		targetBean = tb;
		this.adaptorClassName = adaptorClassName;
		eventSetName = en;
	}

	public Object getTargetBean() {return targetBean;}
	public String getAdaptorClassName() {return adaptorClassName;}
	public String getEventSetName() {return eventSetName;}

	Object targetBean;	// The bean we want to call
	String adaptorClassName;		// The adaptor to use
	String eventSetName;	// The name of the event set to use
}
