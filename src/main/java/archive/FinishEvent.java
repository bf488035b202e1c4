package archive;

/**
 * Event type telling the progress panel that a transfer has finished.
 * The totals are reset when no transfer is active any more.
 */

public final class FinishEvent extends Event {
    
  /**
   * Type 3 decrements the panel's active transfer count.
   */
  public FinishEvent() {
    super(3);
  }
}
