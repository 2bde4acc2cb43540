/*
 * Checked exception, with an optional message, for an error response status.
 */
package jp.gr.java_conf.kbttshy.ppsd;

/**
 * ResponseStatus が errorの場合に起こる例外<br>
 */
public class ResponseErrorException extends Exception {

    public ResponseErrorException() {
    }

    public ResponseErrorException(String s) {
        super(s);
    }
}
