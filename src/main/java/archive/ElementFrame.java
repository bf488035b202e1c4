package archive;

import arc.xml.XmlDoc;

/**
 * Pairs an element being built with a text buffer from XmlDoc; SaxDocBuilder.endElement releases
 * that buffer.
 */
public final class ElementFrame
{

  public ElementFrame(XmlElement element1)
  {
    element = element1;
    text = XmlDoc.acquireTextBuffer();
  }

  public XmlElement element;
  public TextBuffer text;
}
