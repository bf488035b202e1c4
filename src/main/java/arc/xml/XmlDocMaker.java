package arc.xml;

import archive.XmlElement;

/**
 * Builds a document: a root element of the given name, filled in by the caller or a DocWriter.
 */
public class XmlDocMaker
{
  /**
   * Thrown when there is no open element to write to.
   */
  public static class ExNoRootNode extends Exception
  {
    public ExNoRootNode()
    {
      super("The document has no open element to write to");
    }
  }

  private final XmlElement root;

  public XmlDocMaker(String rootName)
  {
    root = new XmlElement(rootName);
  }

  public XmlElement root()
  {
    return root;
  }
}
