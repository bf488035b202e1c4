package archive;

/**
 * Interface classes must implement in order to be able to listen to scenario thread completion.
 */

public interface ThreadListener {
  /**
   * Called when the scenario thread has completed.
   */
  public void onComplete(ScenarioThread thread);
}
