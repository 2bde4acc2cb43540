/*
 * Sorts objects once, during construction, with a recursive quicksort, then hands out the result
 * as a fresh Vector, the sorted array, or an ArrayEnumerator over it. Without a Compare the
 * elements must implement SortObject; the Vector constructors sort a copy.
 */
package jp.gr.java_conf.kbttshy.util;

import java.util.Enumeration;
import java.util.Vector;

public class Sort {

  private Object[] objectArray;
  private Compare compare;

  // objectArrayに保持されたオブジェクトはSortObjectインターフェースのcompareメソッドによってソートされる
  public Sort(Vector vector) {
    objectArray = new Object[vector.size()];
    vector.copyInto(objectArray);
    // An empty vector gives right -1, which the left >= right check ends at once.
    sort(objectArray, 0, objectArray.length - 1);
  }

  private void sort(Object[] array, int left, int right) {
    if (left >= right) {
      return;
    }
    // The middle element is moved to left as pivot; after the loop array[left+1..last] holds only
    // elements ordering before it, and the final swap puts the pivot at index last, its sorted
    // place.
    swap(array, left, (left + right) / 2);
    int last = left;
    for (int i = left + 1; i <= right; i++) {
      if (((SortObject) array[i]).compare((SortObject) array[left]) < 0) {
        last++;
        swap(array, last, i);
      }
    }
    swap(array, left, last);
    sort(array, left, last - 1);
    sort(array, last + 1, right);
  }

  // compareの比較によってソートする
  public Sort(Vector vector, Compare compare) {
    this.compare = compare;
    objectArray = new Object[vector.size()];
    vector.copyInto(objectArray);
    sortByCompare(objectArray, 0, objectArray.length - 1);
  }

  /**
   * Sorts the caller's array in place; getArray and the enumeration return or share that same
   * array.
   */
  public Sort(Object[] array, Compare compare) {
    this.compare = compare;
    this.objectArray = array;
    sortByCompare(objectArray, 0, objectArray.length - 1);
  }

  private void sortByCompare(Object[] array, int left, int right) {
    if (left >= right) {
      return;
    }
    swap(array, left, (left + right) / 2);
    int last = left;
    for (int i = left + 1; i <= right; i++) {
      if (compare.compare(array[i], array[left]) < 0) {
        last++;
        swap(array, last, i);
      }
    }
    swap(array, left, last);
    sortByCompare(array, left, last - 1);
    sortByCompare(array, last + 1, right);
  }

  private void swap(Object[] array, int i, int j) {
    Object tmp = array[i];
    array[i] = array[j];
    array[j] = tmp;
  }

  public Vector getVector() {
    Vector v = new Vector(objectArray.length);
    for(int i=0; i < objectArray.length; i++){
        v.addElement(objectArray[i]);
    }
    return v;
  }
  public Object[] getArray() {
    return objectArray;
  }
  public Enumeration getSortedEnumeration() {
        return new ArrayEnumerator(objectArray);
    }
}
