package archive;

/**
 * Event type adding to the transfer total kept within the progress panel.
 */

final class ProgressEvent extends Event {
    
  /**
   * Becomes the panel's direction. A value of 1 grows the bar from the left.
   */
  int direction;
  
  long byteCount;
  
  public ProgressEvent(int direction, long byteCount) {
    super(1);
    this.direction = direction;
    this.byteCount = byteCount;
  }
}
