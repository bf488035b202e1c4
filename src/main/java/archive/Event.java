package archive;

/**
 * Base class for events identified by an integer type.
 */

public abstract class Event {
  
  /**
   * Type code set by subclasses: 1 progress, 2 rate, 3 finish, 4 reset. The progress panel
   * switches on these.
   */
  int type;
  
  public Event(int type) {
    this.type = type;
  }
  
  public int getType() {
    return type;
  }
}
