package archive;

/**
 * Event type telling the progress panel to reset its totals.
 */

public final class ResetEvent extends Event {
    
  /**
   * Type 4 clears the panel's totals regardless of how many transfers are active.
   */
  public ResetEvent() {
    super(4);
  }
}
