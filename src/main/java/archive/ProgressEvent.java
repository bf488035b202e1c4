package archive;

/**
 * Event type adding to the transfer total kept within the progress panel.
 */

final class ProgressEvent extends Event {
    
  /**
   * Becomes the panel's direction. A value of 1 grows the bar from the left.
   */
  int side;
  
  long byteCount;
  
  public ProgressEvent(int side, long byteCount) {
    super(1);
    this.side = side;
    this.byteCount = byteCount;
  }
}
