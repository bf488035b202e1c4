/*
 * Pairs a text, possibly null, with an index for equality and hashing; two keys are equal only
 * when both the index and the text match.
 */
package archive;

public final class ValueKey
{

  public ValueKey(String text, int index)
  {
    this.text = text;
    this.index = index;
  }

  public final boolean equals(Object o)
  {
    if(!(o instanceof ValueKey))
      return false;
    ValueKey otherValueKey = (ValueKey)o;
    if(index != otherValueKey.index)
      return false;
    return SingleFileSource.equalsNullSafe(text, otherValueKey.text);
  }

  /**
   * Keys equal by text and index hash alike.
   */
  public final int hashCode()
  {
    // A null text hashes as the index alone, so a key with null text and index 3 hashes to 3.
    return text == null ? index : text.hashCode() + index;
  }

  private String text;
  int index;
}
