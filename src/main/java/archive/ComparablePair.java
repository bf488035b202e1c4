/*
 * Holds a name and a value string and orders pairs by name alone, with null names first.
 */
package archive;

public final class ComparablePair implements Comparable
{
  public ComparablePair() {
    super();
    this.name = null;
    this.value = null;
  }

  public ComparablePair(String theName, String theValue)
  {
    super();
    this.name = theName;
    this.value = theValue;
  }

  /**
   * The value plays no part, so pairs with equal names compare as 0; an argument of another type
   * fails the cast with ClassCastException.
   */
  public final int compareTo(Object another)
  {
    ComparablePair anotherPair = (ComparablePair) another;

    if (name == null)
      if (anotherPair.name == null)
        return 0;
      else // some non-null
        return -1;
    else if (anotherPair.name == null) // some non-null
      return 1;
    else
      return name.compareTo(anotherPair.name); // both non-null
  }

  /**
   * Null fields print as the text null.
   */
  public final String toString() {
    return name + "=" + value;
  }
  
  public final String getName() {
    return name;
  }
  
  public final String getValue() {
    return value;
  }
  
  private String name;
  private String value;
}
