package archive;

/**
 * Interface implemented by event handlers.
 */

public interface EventHandler {
  /**
   * Called on the EDT by EventDispatcher, which ignores the return value.
   */
  public boolean handle(Event event);
}
