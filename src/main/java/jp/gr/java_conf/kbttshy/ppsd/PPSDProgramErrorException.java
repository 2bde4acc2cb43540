/*
 * Unchecked exception, with or without a message, needing no throws clause.
 */
package jp.gr.java_conf.kbttshy.ppsd;

public class PPSDProgramErrorException extends RuntimeException {
	public PPSDProgramErrorException() {
		super();
	}
	
	public PPSDProgramErrorException(String errorString) {
		super(errorString);
	}
}
