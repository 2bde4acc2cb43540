/*
 * Gives this package its own Wrapper type, holding the same bean, label and name as the AWT one.
 */
package jp.gr.java_conf.kbttshy.jbeanbox;

public class Wrapper extends jp.gr.java_conf.kbttshy.beanbox.Wrapper {

	public Wrapper(Object bean, String beanLabel, String beanName) {
		super(bean, beanLabel, beanName);
	}

}
