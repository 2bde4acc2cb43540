/*
 * Thread-to-thread FIFO queue: send appends and wakes waiters; recv blocks while the queue is
 * empty, then removes the oldest element.
 */
package jp.gr.java_conf.kbttshy.util;

import java.util.Vector;

public class MessageQueue {

  private Vector queue;

  public MessageQueue(){
    queue = new Vector();
  }

  public synchronized int getQueueSize(){
    return queue.size();
  }

  public synchronized void send(Object message) {
    queue.addElement(message);
    notifyAll();
  }

  public synchronized Object recv() {
    // Rechecked after each wake-up because another receiver may empty the queue first; interrupts
    // only resume waiting.
    while ( queue.size() == 0 ) {
      try {
        wait();
      }
      catch(InterruptedException ignored) {
      }
    }
    Object message = queue.elementAt( 0 );
    queue.removeElementAt( 0 );
    return message;
  }

}
