package archive;

public final class ValueKey
{

  public ValueKey(String s, int i)
  {
    text = null;
    index = -1;
  }

  /**
   * Equal when index matches and text is equal, with two nulls counting as equal.
   */
  public final boolean equals(Object o)
  {
    ValueKey otherValueKey = (ValueKey)o;
    if(index != otherValueKey.index)
      return false;
    return SingleFileSource.equalsNullSafe(text, otherValueKey.text);
  }

  private String text;
  int index;
}
