package archive;

import arc.shell.Shell;

import java.util.Vector;

/**
 * Executes the cycles of a scenario script in a shell and notifies its
 * listeners when done.
 */

public final class ScenarioThread implements Runnable {
  
  private Shell shell;
  
  Scenario scenario;
  
  private Vector listeners;
  
  int threadId;
  
  /**
   * Start and end time of thread in milliseconds.
   */
  private long startTime, endTime;
  
  /**
   * Maximum time needed for a single cycle.
   */
  private long maxCycleTime;
  
  /**
   * Creates a scenario thread executing the given scenario in the given shell.
   */
  public ScenarioThread(Shell shell, Scenario scenario, int threadId) {
    this.shell = shell;
    this.scenario = scenario;
    this.listeners = new Vector(1);
    this.threadId = threadId;
    this.maxCycleTime = 0;
  }
  
  /**
   * Adds a listener. A listener is notified when this scenario thread has completed its processing.
   * 
   * @param listener Listener to be notified.
   */
  public final void addListener(ThreadListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Returns total completion time in seconds.
   */
  public final double getTotalTime() {
    // Meaningful only after run() has finished, since endTime is 0 until then.
    return (endTime - startTime) / 1000.0;
  }
  
  /**
   * Returns time spent for longest cycle in seconds.
   */
  public final double getMaxCycleTime() {
    return maxCycleTime / 1000.0;
  }
  
  /**
   * Runs all cycles of the scenario.
   */
  public final void run() {
    // Store the start time of execution
    startTime = System.currentTimeMillis();
    
    boolean verbose = scenario.verbose;
    // Declared outside the loop so the error message can report the cycle that failed.
    int i = 1;
    
    try {
      for(; i <= scenario.cycles; i++) {
        // We may want to know which scenario is executed in which thread when outputing messages
        if(verbose) System.out.println("Scenario thread [id=" + threadId + ", name=" + scenario.name + "]: executing cycle " + i +
          " of " + scenario.cycles);
        
        // A fresh attachment is made per cycle and closed in finally, even when evaluate throws.
        FileAttachment attachment = new FileAttachment(scenario.file);
        long start, stop;
        
        try {
          // Only the evaluate call is timed; attachment setup and logging are excluded.
          start = System.currentTimeMillis();
          shell.evaluate(scenario.file.getAbsolutePath(), attachment, null);
          stop = System.currentTimeMillis();
          // Only cycles that complete successfully can raise the maximum.
          if(stop - start > maxCycleTime) maxCycleTime = stop - start;
        }
        finally {
          attachment.close();
        }
        
        // We may want to know which scenario is executed in which thread when outputing messages
        if(verbose) System.out.println("Scenario thread [id=" + threadId + ", name=" + scenario.name + "]: completed cycle " + i +
          " of " + scenario.cycles);
      }
    }
    catch(Throwable e) {
      // Any Throwable aborts the remaining cycles. The listeners below are still notified, so the
      // runner's thread count still goes down.
      System.out.println("Scenario thread [id=" + threadId + ", name=" + scenario.name + "]: error in cycle " + i +
        " of " + scenario.cycles + ": aborting");
      e.printStackTrace();
    }
    
    endTime = System.currentTimeMillis();
    
    // Notify all listeners about completion
    for(int l = 0; l < listeners.size(); l++) {
      ((ThreadListener)listeners.get(l)).onComplete(this);
    }
  }
}
