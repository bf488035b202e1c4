package archive;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Event dispatcher queue class. Events are posted
 * to the queue by any thread and consumed by the AWT event dispatch
 * thread (EDT). Events posted from the AWT event dispatch thread
 * are handled directly, for instance when a button has been clicked.
 */

public final class EventDispatcher implements Runnable {
  
  /**
   * pending also serves as the lock guarding itself and the scheduled flag.
   */
  private List pending;
  
  private EventHandler handler;
  
  /**
   * True while a run is queued on the EDT. This keeps at most one invokeLater outstanding at a
   * time.
   */
  private boolean scheduled;
  
  private boolean batching;
  
  public EventDispatcher(EventHandler handler, boolean batching) {
    this.pending = new LinkedList();
    this.handler = handler;
    this.scheduled = false;
    this.batching = true;
  }
  
  public final void post(Event event) {
    // Events posted on the EDT bypass the queue, so they can be handled before events queued
    // earlier.
    if(SwingUtilities.isEventDispatchThread()) {
      handler.handle(event);
      return;
    }
    
    boolean schedule = false;
    
    synchronized(pending) {
      pending.add(event);
      // Only the poster that flips scheduled from false to true schedules a run.
      if(!scheduled) schedule = scheduled = true;
    }
    
    if(schedule) SwingUtilities.invokeLater(this);
  }
  
  /**
   * This method should only be called by AWT event dispatch thread.
   */
  public final void run() {
    boolean repeat = false;
    Event event = null;
    
    synchronized(pending) {
      if(batching) {
        // Take the next event, if any
        if(!pending.isEmpty()) event = (Event)pending.remove(0);
      }
      else {
        // Take the next event, the queue is expected to be non-empty
        event = (Event)pending.remove(0);
      }
      
      if(pending.isEmpty()) {
        // Reset scheduling state
        this.scheduled = false;
      }
      else {
        // More events pending, schedule another run
        repeat = true;
      }
    }
    
    // The handler runs outside the lock, so posting threads never wait for it.
    if(event != null) handler.handle(event);
    if(repeat) SwingUtilities.invokeLater(this);
  }
}
