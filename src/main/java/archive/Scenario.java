package archive;

import java.io.File;

/**
 * Data class encapsulating user specified test scenario.
 */

public final class Scenario {
  public String name = "none";
  public File file;
  /**
   * threads is how many ScenarioThreads run this scenario; cycles is how many times each one
   * evaluates the file.
   */
  public int threads = 1;
  public int cycles = 1;
  public boolean verbose = false;
  
  public Scenario() {}
}
