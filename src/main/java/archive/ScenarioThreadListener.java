package archive;

/**
 * Thread listener that reports completed threads to the owning scenario runner.
 */

final class ScenarioThreadListener implements ThreadListener {
  
  /**
   * Owning scenario runner instance holding this object.
   */
  private ScenarioRunner owner;
  
  ScenarioThreadListener(ScenarioRunner owner) {
    this.owner = owner;
  }
  
  /**
   * Called when one of the scenario runner's threads has completed.
   */
  public final void onComplete(ScenarioThread thread) {
    // Runs on the completing scenario thread, not on the runner's thread.
    owner.onThreadDone(thread);
  }
}
