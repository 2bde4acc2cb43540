/*
 * Hands out the elements of an array in index order, one per nextElement call, and throws
 * NoSuchElementException after the last one.
 */
package jp.gr.java_conf.kbttshy.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ArrayEnumerator implements Enumeration {

  Object[] array;
  int count;

  ArrayEnumerator( Object[] array ) {
    this.array = array;
    this.count = 0;
  }

  //@see Enumeration#hasMoreElements
  public boolean hasMoreElements() {
    return ( count < array.length );
  }

  //@see Enumeration#nextElement
  public Object nextElement() {
    // Locking the array makes the bounds check and the increment one step for callers sharing this
    // enumerator.
    synchronized( array ) {
      if ( count < array.length ) {
        return array[ count++ ];
      }
    }
    throw new NoSuchElementException("ArrayEnumerator");
  }

}
