package jp.gr.java_conf.kbttshy.beanbox;

/**
 * Holds the bean that a PropertySheet edits, with its label and name.
 */
public class Wrapper {

	public Wrapper(Object bean, String beanLabel, String beanName) {
		this.bean = bean;
		this.beanLabel = beanLabel;
		this.beanName = beanName;
	}

	public Object getBean() {return bean;}

	Object bean;
	String beanLabel;
	String beanName;
}
