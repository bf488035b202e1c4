package archive;

/**
 * A mutable long counter.
 */
public final class Counter
{
  /**
   * Starts at zero. Callers update the field directly.
   */
  public long count = 0;
}
