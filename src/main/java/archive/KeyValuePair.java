package archive;

/**
 * A simple key/value pair.
 */
public final class KeyValuePair
{
  /**
   * Both fields start null. Callers set them directly.
   */
  public String key;
  public String value;
}
