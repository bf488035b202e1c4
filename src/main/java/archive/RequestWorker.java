package archive;

import arc.mf.client.ServiceRequest;

/**
 * Worker that executes service requests submitted by a
 * <code>ServiceRequestQueue</code>.
 */

final class RequestWorker implements Runnable {
  
  private ServiceRequestQueue manager = null;
  
  private boolean running = true;
  
  private ServiceRequest request = null;
  
  public RequestWorker() { }
  
  /**
   * Assigns a request to this worker and wakes it up.
   */
  public synchronized final void submit(ServiceRequestQueue manager, ServiceRequest request) {
    this.manager = manager;
    this.request = request;
    notify();
  }
  
  /**
   * Entry point.
   */
  public synchronized final void run() {
    // run holds this monitor for its whole life. wait() releases it so submit can get in, but
    // submit blocks while a request is executing.
    while(running) {
      if(request == null) {
        // Interrupts and spurious wakeups loop back to the null check.
        try { wait(); } catch(Throwable e) { }
        continue;
      }
      
      try {
        request.executeDefault();
        manager.requestDone(this);
      }
      catch(Throwable e) {
        manager.requestFailed(this, e);
      }
      finally {
        // The request is released whether execution succeeded or failed. Errors from releasing are
        // ignored.
        try { request.release(); } catch(Throwable t) { }
      }
      
      request = null;
    }
  }
}
