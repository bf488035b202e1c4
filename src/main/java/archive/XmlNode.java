package archive;

/**
 *  Abstract XML tree node with a parent element, a name and a value.
 */
public abstract class XmlNode
{
  public abstract XmlElement getParent();

  public abstract String getName();

  /**
   * Elements return formatted text, or null when no value is set.
   */
  public abstract String getValue();

  public abstract void setValue(String value);
}
