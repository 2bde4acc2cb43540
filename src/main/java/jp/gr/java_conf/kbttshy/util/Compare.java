/*
 * Ordering supplied to Sort; a negative result places o1 before o2.
 */
package jp.gr.java_conf.kbttshy.util;

public interface Compare {
  int compare( Object o1, Object o2 );
}
