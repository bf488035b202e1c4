package archive;

/**
 * Pairs an element being built with a text buffer from StringBufferPool; SaxDocBuilder.endElement releases
 * that buffer.
 */
public final class ElementFrame
{

  public ElementFrame(XmlElement element)
  {
    this.element = element;
    text = StringBufferPool.borrow();
  }

  public XmlElement element;
  public TextBuffer text;
}
