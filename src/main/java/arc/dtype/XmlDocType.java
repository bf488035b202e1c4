package arc.dtype;

import archive.OptionType;
import archive.XmlElement;

/**
 * The type of an element that holds an XML document: any children are allowed.
 */
public final class XmlDocType extends OptionType
{
  public static final XmlDocType INSTANCE = new XmlDocType();

  public int getTypeId()
  {
    return 13;
  }

  public String getTypeName()
  {
    return "document";
  }

  public String describe()
  {
    return "An XML document";
  }

  public boolean isValid(String value)
  {
    return true;
  }

  public String format(Object value)
  {
    return value == null ? null : value.toString();
  }

  public Class getValueClass()
  {
    return XmlElement.class;
  }
}
