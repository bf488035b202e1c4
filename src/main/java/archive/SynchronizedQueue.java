/*
 * Passes objects between threads first in, first out: put appends and wakes one waiter, and take
 * blocks while empty, ignoring interrupts.
 */
package archive;

import java.util.LinkedList;

public final class SynchronizedQueue
{
  private LinkedList queue = new LinkedList();
  
  public final synchronized void put(Object obj) 
  {
    queue.add(obj);
    notify();
  }
  
  public final synchronized Object take()
  {
    while (queue.isEmpty())
    {
      try
      {
        wait();
      }
      catch (Throwable t)
      {
      }
    }
    
    return queue.removeFirst();
  }
}
