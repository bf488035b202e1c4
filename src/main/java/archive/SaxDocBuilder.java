/*
 * Builds an XmlElement tree from SAX events. startElement creates an element, turns namespace
 * declarations collected by startPrefixMapping into xmlns attributes, pushes a frame, and attaches
 * the element to the enclosing one or makes it the root. characters appends text to the top
 * frame's buffer, and endElement pops the frame and stores its text. setDocument must be called
 * before any text arrives, because characters asks the document whether to ignore whitespace.
 */
package archive;

import arc.xml.XmlDoc;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

public final class SaxDocBuilder extends DefaultHandler
{

  public SaxDocBuilder()
  {
    doc = null;
    textPending = true;
  }

  public final void setDocument(XmlDoc doc)
  {
    this.doc = doc;
    textPending = true;
  }

  public final void startDocument()
  {
    textPending = true;
  }

  public final void characters(char chars[], int start, int length)
  {
    // A run made only of whitespace is dropped whole when the document asks for it; mixed runs are
    // kept unchanged.
    if(doc.ignoreWhitespace())
    {
      boolean allWhitespace = true;
      for(int i = start; i < start + length; i++)
      {
        if(Character.isWhitespace(chars[i]))
          continue;
        allWhitespace = false;
        break;
      }

      if(allWhitespace)
        return;
    }
    // Drop the line break that directly follows a tag
    if(textPending)
    {
      // textPending is cleared by startElement and set by endElement and startDocument, so only
      // text right after an end tag or at the start loses a leading newline.
      if(chars[start] == '\n')
      {
        start++;
        length--;
      }
      textPending = false;
    }
    if(length > 0)
    {
      ElementFrame frame = currentFrame();
      frame.text.append(chars, start, length);
    }
  }

  public final void ignorableWhitespace(char chars[], int start, int length)
  {
  }

  public final void processingInstruction(String target, String data)
  {
  }

  public final void startPrefixMapping(String prefix, String uri)
  {
    if(pendingNamespaces == null)
      pendingNamespaces = new Vector();
    NamespaceMapping mapping = new NamespaceMapping();
    // An empty prefix declares the default namespace and is stored as null, which startElement
    // turns into a plain xmlns attribute.
    mapping.prefix = prefix.length() > 0 ? prefix : null;
    mapping.uri = uri;
    pendingNamespaces.add(mapping);
  }

  public final void endDocument()
  {
  }

  public final void skippedEntity(String name)
  {
  }

  public final void setDocumentLocator(Locator locator)
  {
  }

  public final void endPrefixMapping(String prefix)
  {
  }

  public final void startElement(String uri, String localName, String qName, Attributes attrs)
  {
    textPending = false;
    ElementFrame parentEl = currentFrame();
    XmlElement xmlEl = new XmlElement(qName);
    if(pendingNamespaces != null)
    {
      for(int i = 0; i < pendingNamespaces.size(); i++)
      {
        NamespaceMapping mapping = (NamespaceMapping)pendingNamespaces.get(i);
        String attrName = mapping.prefix != null ? "xmlns:" + mapping.prefix : "xmlns";
        KeyValueAttribute attr = new KeyValueAttribute(attrName, mapping.uri);
        xmlEl.addAttribute(attr);
      }

      // Declarations apply only to the element that starts next, so the list is emptied once used.
      pendingNamespaces.clear();
    }
    for(int j = 0; j < attrs.getLength(); j++)
    {
      String attrName = attrs.getQName(j);
      KeyValueAttribute attr = new KeyValueAttribute(attrName, attrs.getValue(j));
      xmlEl.addAttribute(attr);
    }

    // The enclosing frame was read before this push, so parentEl holds the containing element; a
    // null parentEl means this element is the root.
    frames.push(new ElementFrame(xmlEl));
    if(parentEl == null)
      rootElement = xmlEl;
    else
      parentEl.element.addChild(xmlEl);
  }

  public final void endElement(String uri, String localName, String qName)
  {
    // Text is stored only when non-empty. The buffer goes back to the pool here, so it must not be
    // used through the frame afterwards.
    ElementFrame frame = (ElementFrame)frames.pop();
    if(frame.text.length() > 0)
      frame.element.value = frame.text.toString();
    StringBufferPool.release(frame.text);
    textPending = true;
  }

  public final XmlElement getRootElement()
  {
    return rootElement;
  }

  /**
   * Clears the document, root and frame stack so the builder can parse again after a new
   * setDocument call.
   */
  public final void reset()
  {
    doc = null;
    rootElement = null;
    frames.clear();
  }

  private ElementFrame currentFrame()
  {
    // Returns null on an empty stack, which startElement uses to recognise the root.
    if(frames.size() == 0)
      return null;
    else
      return (ElementFrame)frames.peek();
  }

  private XmlDoc doc;
  private XmlElement rootElement = null;
  /**
   * One frame per open element, with the innermost element on top.
   */
  private Stack frames = new Stack();
  private Vector pendingNamespaces = null;
  private boolean textPending = false;
}
