package arc.xml;

import arc.dtype.XmlDocType;
import archive.ElementDefinition;
import archive.XmlElement;

import java.text.ParseException;

/**
 * The definition of a document: the elements allowed below its root.
 */
public class XmlDocDefinition
{
  /**
   * A document that does not follow its definition, at the given path.
   */
  public static class ExInvalidXpath extends Exception
  {
    public ExInvalidXpath(String xpath, String msg)
    {
      super(xpath + ": " + msg);
    }
  }

  private final ElementDefinition root = new ElementDefinition("document", XmlDocType.INSTANCE, null, 1, 1);

  public XmlDocDefinition()
  {
  }

  public void addElement(ElementDefinition element)
  {
    root.addChild(element);
  }

  /**
   * Checks the children of the given element against the defined elements.
   */
  public void validate(XmlElement e) throws ExInvalidXpath, ParseException
  {
    root.validate(e.qualifiedName, e, false, true);
  }
}
