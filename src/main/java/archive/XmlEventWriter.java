package archive;

import arc.xml.XmlDocMaker;

import java.util.Date;
import java.util.Map;

/**
 * Represents a common pattern for XML writing, this definition
 * combines an <code>XML</code> specific 'target' parameter, and convenience
 * methods for the common case of ready String data.
 */
public abstract class XmlEventWriter
{
  /**
   * Only reset writes this field here; it clears it to null.
   */
  private Map context = null;

  /**
   * Writes the given XML node with its children. Nothing is written
   * for a 'null' node.
   */
  public final void writeNode(XmlElement node)
    throws XmlDocMaker.ExNoRootNode
  {
    // A null node writes nothing.
    if (node==null)
      return;
    writeNode(node, true);
  }

  /**
   * Writes the given element and its children to this writer.
   * 
   * @param root if false only the children of the given node are written.
   */
  public abstract void writeNode(XmlElement element, boolean root)
    throws XmlDocMaker.ExNoRootNode;

  /**
   * Writes the start tag of an element and keeps it open.
   *
   * @param name is the name of the element, qualified as needed using
   * namespaces.
   * @param attributes a key-value array of the elements attributes, or 'null'.
   */
  public abstract void startElement(String name, String[] attributes);

  /**
   * Starts the given element and writes the given text, escaped, as
   * its content. The element is left open.
   *
   * @param element an element name, possibly with a namespace prefix.
   * @param attributes a key-value array of attributes, or 'null'.
   * @param text the content, or 'null' for none.
   */
  public final void writeElement(String element, String[] attributes, String text)
  {
    // The element is left open, so the caller must call endElement afterwards.
    startElement(element, attributes);
    writeEscapedText(text);
  }

  /**
   * Writes an element with the formatted date as its value. If the
   * value is 'null' an empty element is written.
   */
  public final void writeDateElement(String element, Date value)
  {
    // A null date passes null text, which writes an empty element.
    writeFullElement(element, null, value==null? null : DateType.formatDateTime(value));
  }

  public final void writeBooleanElement(String element, boolean value)
  {
    // Written as "true" or "false".
    writeFullElement(element, null, String.valueOf(value));
  }

  public final void writeIntElement(String element, int value)
  {
    writeFullElement(element, null, String.valueOf(value));
  }

  public final void writeLongElement(String element, long value)
  {
    writeFullElement(element, null, String.valueOf(value));
  }

  /**
   * Writes the given element with the given text as its content and
   * closes it.
   */
  public void writeFullElement(String name, String[] attributes, String text)
  {
    // Subclasses may override this; XmlWriter writes an empty element for null text instead.
    writeElement(name, attributes, text);
    endElement();
  }

  /**
   * Writes the given element with the value "true". The boolean
   * argument is not used.
   *
   * @param element any fully qualified XML element entry, possibly given
   * a namespace.
   * @param attributes key-value attribute pair, if none null.
   */
  public final void writeFlagElement(String element, String[] attributes, boolean included)
  {
    // The 'included' flag is ignored; the content is always "true".
    writeFullElement(element, attributes, String.valueOf(true));
  }

  /**
   * Writes a start element and an end element, this is the same as
   * calling the 'startElement' then the 'endElement' methods.
   */
  public void startAndEnd(String name, String[] attribs)
  {
    // By default this writes separate start and end tags, not an empty element tag.
    startElement(name, attribs);
    endElement();
  }

  /**
   * Writes the given text escaped.
   */
  public void writeEscapedText(String text)
  {
    writeText(text, true);
  }

  /**
   * Writes text to the document being generated.
   *
   * @param content is the text to write
   * @param escape if true the text is escaped, otherwise written as it is.
   */
  public abstract void writeText(String content, boolean escape);

  /**
   * Closes the most recently opened element.
   */
  public abstract void endElement();

  /**
   * Reverts this writer to its initial state so that it can be reused.
   */
  public void reset()
  {
    // Only the context is cleared here; subclasses clear their own state.
    context = null;
  }
}
