package archive;

/**
 * Pairs an element being built with a text buffer from StringBufferPool; SaxDocBuilder.endElement releases
 * that buffer.
 */
public final class ElementFrame
{

  public ElementFrame(XmlElement element1)
  {
    element = element1;
    text = StringBufferPool.borrow();
  }

  public XmlElement element;
  public TextBuffer text;
}
