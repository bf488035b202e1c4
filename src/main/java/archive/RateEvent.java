package archive;

/**
 * Event type telling the progress panel about the latest transferred
 * byte count and transfer rate.
 */

public final class RateEvent extends Event {
  
  long bytes;
  
  double bytesPerSecond;
  
  /**
   * bytes is added to the panel's done count, and bytesPerSecond replaces the displayed rate.
   */
  public RateEvent(long bytes, long totalBytes, double bytesPerSecond) {
    super(2);
    this.bytes = bytes;
    this.bytesPerSecond = bytesPerSecond;
  }
}
