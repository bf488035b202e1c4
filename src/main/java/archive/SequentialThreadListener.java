package archive;

/**
 * Thread listener that reports completed threads to the owning scenario runner.
 */

final class SequentialThreadListener implements ThreadListener {
  
  /**
   * Owning scenario runner instance holding this object.
   */
  private ScenarioRunner owner;
  
  SequentialThreadListener(ScenarioRunner owner) {
    this.owner = owner;
  }
  
  /**
   * Called when one of the scenario runner's threads has completed.
   */
  public final void onComplete(ScenarioThread thread) {
    // Used for threads started by startAllThreads. It reports to onThreadDone exactly as
    // ScenarioThreadListener does.
    owner.onThreadDone(thread);
  }
}
