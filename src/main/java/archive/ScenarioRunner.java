package archive;

import arc.mf.client.ServerClient;
import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * This class manages scenario threads. It is used to execute simultaneous
 * scenario threads and prints statistics about them.
 */

public final class ScenarioRunner implements Runnable {
  
  private ServerClient client = null;
  
  private String domain, user, password;
  
  /**
   * Vector of scenario instances.
   */
  private Vector scenarios;
  
  /**
   * Factor applied to the total thread count in parallel mode.
   */
  private int multiplier = 1;
  
  /**
   * Number of times the entire run is to be repeated.
   */
  private int repeatCount = 1;
  
  /**
   * Delay in milliseconds before and between runs.
   */
  private long delay = 0;
  
  private long endTime = 0;

  /**
   * Run mode: 1 runs the scenarios one after another, 2 runs all of them in parallel.
   */
  private int mode = 1;
  
  /**
   * Total number of threads started.
   */
  private int totalThreads;
  
  /**
   * Number of threads still running. This counter is decremented by a chained thread
   * listener upon thread completion.
   */
  private int runningThreads;
  
  /**
   * Scenario threads that have finished, kept for the statistics.
   */
  private Vector finishedThreads = new Vector();
  
  public ScenarioRunner() {
    this.scenarios = new Vector();
  }
  
  /**
   * Sets the server connection and the logon credentials.
   */
  public final void configure(ServerClient client, String domain, String user, String password) {
    this.client = client;
    this.domain = domain;
    this.user = user;
    this.password = password;
  }
  
  /**
   * Adds a scenario to this instance's scenario vector. The scenario instance should
   * fully initialised as no further setting methods are available.
   * 
   * @param scenario Scenario to be added.
   */
  public final void addScenario(Scenario scenario) {
    scenarios.add(scenario);
  }
  
  /**
   * Implements the Runnable interface.
   */
  public final void run() {
    if(this.client == null) {
      System.out.println("Server not set.");
      // With no client set, the whole JVM exits rather than just this run.
      System.exit(1);
    }
    
    // Pause before starting processing
    if(delay > 0) {
      try { Thread.sleep(delay); } catch(Throwable e) { }
    }
    
    for(int repeatIndex = 0; repeatIndex < repeatCount; repeatIndex++) {
      switch(mode) {
        case 1: {
          // Run the scenarios one after another
          for(int i = 0; i < scenarios.size(); i++) {
            Scenario scenario = (Scenario)scenarios.get(i);
            // The counters are reset per scenario, so waitForThreads waits only for this
            // scenario's threads.
            totalThreads = scenario.threads;
            // Set before any thread starts, so an early finisher cannot decrement a count that has
            // not been set yet.
            runningThreads = totalThreads;
            for(int t = 0; t < scenario.threads; t++) {
              try {
                ScenarioThread thread = new ScenarioThread(createShell(scenario), scenario, t);
                
                // This thread listener will decrement our scenario thread counter
                // upon thread completion
                thread.addListener(new ScenarioThreadListener(this));
                
                new Thread(thread).start();
              }
              catch(Throwable e) {
                System.out.println("Scenario: thread [id=" + t + ", scenario=" + scenario.name + "]: error in cycle " + i +
                  " of " + scenario.cycles + ": aborting");
                e.printStackTrace();
                // This thread never starts, so it is not waited for.
                synchronized(this) { --runningThreads; }
              }
            }
            
            // Wait for current scenario to complete, then jump to next one.
            waitForThreads();
          }
          
          // finishedThreads is never cleared, so each summary covers all runs completed so far.
          printSummary();
          
          break;
        }
        
        case 2: {
          // Run all threads of all scenarios in parallel
          startAllThreads();
          
          break;
        }
      }
      
      // Pause between runs
      if(repeatIndex < repeatCount && delay > 0) {
        try { Thread.sleep(delay); } catch(Throwable e) { }
      }
    }
  }
  
  /**
   * Spawns and starts all threads defined for all scenarios added to this scenario runner,
   * so they run in parallel, then waits for them and prints a summary.
   */
  private void startAllThreads() {
    
    totalThreads = 0;
    
    for(int i = 0; i < scenarios.size(); i++) {
      Scenario scenario = (Scenario)scenarios.get(i);
      totalThreads += scenario.threads;
    }
    
    // Set before any thread starts, as in sequential mode, to the number of threads started below,
    // so waitForThreads waits for them all.
    runningThreads = totalThreads;
    
    // Sum of all scenario thread counts times multiplier. For example, 2 and 3 threads with
    // multiplier 2 give 10.
    totalThreads *= multiplier;
    
    for(int i = 0; i < scenarios.size(); i++) {
      Scenario scenario = (Scenario)scenarios.get(i);
      
        for(int t = 0; t < scenario.threads; t++) {
          try {
            ScenarioThread thread = new ScenarioThread(createShell(scenario), scenario, t);
            
            // This thread listener will decrement our scenario thread counter
            // upon thread completion
            thread.addListener(new SequentialThreadListener(this));
            
            new Thread(thread).start();
          }
          catch(Throwable e) {
            System.out.println("Scenario: thread [" + t + ", scenario=" + scenario.name + "]: error in cycle " + i +
              " of " + scenario.cycles + ": aborting");
            e.printStackTrace();
            // This thread never starts, so it is not waited for.
            synchronized(this) { --runningThreads; }
          }
        }
    }
    
    waitForThreads();
    
    printSummary();
  }
  
  /**
   * Causes the current thread to wait until all associated threads have completed.
   * This method can be used whenever threads have been started asynchroneously and
   * there is a need to block until they have completed.
   */
  private synchronized void waitForThreads() {
    // Synchronized with onThreadDone. The loop re-checks the count after every wakeup, so spurious
    // wakeups and interrupts are absorbed.
    if(runningThreads <= 0) return;
    
    do {
      try { wait(); }
      catch(InterruptedException e) { }
      catch(Exception e) { }
    }
    while(runningThreads > 0);
  }
  
  /**
   * Called by a thread listener when a scenario thread completes. Decrements the
   * running thread count, wakes up the waiting runner, prints the thread's statistics
   * and records the thread.
   */
  synchronized void onThreadDone(ScenarioThread thread) {
    // Runs on the finishing scenario thread. The runner's lock makes the decrement, notify and
    // list add atomic with respect to waitForThreads.
    --runningThreads;
    
    // Wake up the waiting runner
    notify();
    
    // Synchronized, so statistics from threads finishing together do not interleave in the output.
    printThreadStats(thread);
    
    // Keep the thread for the summary statistics
    finishedThreads.add(thread);
  }
  
  /**
   * Prints statistics for a single completed scenario thread.
   * 
   * @param thread Completed scenario thread with thread-specific statistics.
   */
  private synchronized void printThreadStats(ScenarioThread thread) {
    System.out.println("Scenario " + thread.scenario.name + " [id=" + thread.threadId + "] statistics:");
    System.out.println("   Number of cycles:    " + thread.scenario.cycles);
    System.out.println("   Total time:          " + thread.getTotalTime() + " sec(s)");
    // Example: 12 s over 4 cycles gives 3.0 s per cycle.
    System.out.println("   Avg. time per cycle: " + (thread.getTotalTime() / thread.scenario.cycles) + " sec(s)");
    System.out.println("   Cycles per second:   " + (thread.scenario.cycles / thread.getTotalTime()));
    System.out.println("   Max. cycle time:     " + thread.getMaxCycleTime());
  }
  
  private synchronized void printSummary() {
    System.out.println();
    System.out.println("Summary:");
    System.out.println("   Total number of threads:         " + this.totalThreads);
    System.out.println("   Total number of scenarios types: " + scenarios.size());
    System.out.println("   Total number of scenarios:       " + finishedThreads.size());
    int numberOfCycles = 0;
    for(int i = 0; i < finishedThreads.size(); i++) {
      ScenarioThread thread = (ScenarioThread)finishedThreads.get(i);
      numberOfCycles += thread.scenario.cycles;
    }
    System.out.println("   Total number of cycles:          " + numberOfCycles);
    
    // Max. of scenario total runtime
    double totalTime = 0;
    for(int i = 0; i < finishedThreads.size(); i++) {
      ScenarioThread thread = (ScenarioThread)finishedThreads.get(i);
      if(thread.getTotalTime() > totalTime) totalTime = thread.getTotalTime();
    }
    System.out.println("   Total time:                      " + totalTime + " sec(s)");
    
    // Cycles per second
    System.out.println("   Cycles per second:               " + (numberOfCycles / totalTime) + " sec(s)");
    
    // Max. of scenario max. cycle times
    double maxCycleTime = 0;
    for(int i = 0; i < finishedThreads.size(); i++) {
      ScenarioThread thread = (ScenarioThread)finishedThreads.get(i);
      if(thread.getMaxCycleTime() > maxCycleTime) maxCycleTime = thread.getMaxCycleTime();
    }
    System.out.println("   Max. cycle time:                 " + maxCycleTime + " sec(s)");
  }
  
  /**
   * Called once per scenario thread. Each call fetches a connection and logs it on before building
   * the shell.
   */
  private Shell createShell(Scenario scenario) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    ServerSession session = (ServerSession)this.client.getConnection();
    
    session.logon(this.domain, this.user, this.password);
    session.setCompressed(false);
    
    // Each scenario thread gets its own shell
    PrintStream verboseStream;
    if(scenario.verbose) verboseStream = System.out;
    else verboseStream = new PrintStream(OutputStream.nullOutputStream());
    return new ServerShell(session, verboseStream);
  }
}
