/*
 * Holds a key string and a value string in public mutable fields.
 */
package archive;

public final class Tuple
{
  public String key;
  public String value;
}
