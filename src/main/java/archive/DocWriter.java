package archive;

import arc.xml.XmlDocMaker;

import java.util.Stack;

/**
 * Writes into the element tree of an XmlDocMaker: elements are added below the innermost open
 * element, which starts as the maker's root.
 */
public final class DocWriter extends XmlEventWriter
{
  private final Stack<XmlElement> open = new Stack<XmlElement>();

  public DocWriter(XmlDocMaker maker)
  {
    open.push(maker.root());
  }

  @Override
  public void writeNode(XmlElement element, boolean root) throws XmlDocMaker.ExNoRootNode
  {
    if(open.empty()) throw new XmlDocMaker.ExNoRootNode();
    if(root)
      open.peek().addChild(element);
    else
      open.peek().appendChildrenOf(element);
  }

  @Override
  public void startElement(String name, String[] attributes)
  {
    XmlElement element = new XmlElement(name);
    if(attributes != null)
    {
      // As in XmlWriter, an attribute whose value is null is left out.
      for(int i = 0; i < attributes.length; i += 2)
        if(attributes[i+1] != null)
          element.addAttribute(new KeyValueAttribute(attributes[i], attributes[i+1]));
    }
    open.peek().addChild(element);
    open.push(element);
  }

  /**
   * The text is added to the value of the innermost open element; escaping is left to the
   * writer that outputs the tree.
   */
  @Override
  public void writeText(String content, boolean escape)
  {
    if(content == null) return;
    XmlElement element = open.peek();
    String value = element.getValue();
    element.value = value == null ? content : value + content;
  }

  @Override
  public void endElement()
  {
    open.pop();
  }
}
