package archive;

import java.util.Stack;
import java.util.Vector;

/**
 * Writes XML as text to the sink given by the 'emit' method of
 * the subclass.
 */
public abstract class XmlWriter extends XmlEventWriter implements TextSink
{
  // Open element tags, used for namespace lookups and closing tags.
  private Stack openTags = new Stack();
  private boolean pendingStart = false;


  /**
   * Creates a writer. The encoding name is not used.
   *
   * @param encoding an encoding name.
   */
  public XmlWriter(String encoding)
  {
  }

  /**
   * Writes the given node and the children of the node
   * to this <code>XmlWriter</code>.
   *
   * @param writeChildren if false only the children of the node are written.
   */
  @Override
  public final void writeNode(XmlElement node, boolean writeChildren)
  {
    writeTree(node, null, writeChildren);
  }

  /**
   * Writes the XML tree given by a given XML node, recursively. The definition
   * provides the formatting of the element values output.
   * <p>
   * If <code>definition</code> is <code>null</code> elements are output as normal.
   *
   * @param node is the origin XML node used for output.
   * @param definition describes the formatting of the node values, this can
   * be 'null'.
   * @param writeRoot if false only the children of the node are written.
   */
  public final void writeTree(XmlElement node, ElementDefinition definition, boolean writeRoot)
  {
    boolean hasChildren = node.children!=null || node.formatValue(null)!=null;

    // The tag of this node, if it is written.
    ElementTag tag = null;
    if (writeRoot)
    {
      emit("<");
      String tagName = node.qualifiedName;
      emit(tagName);
      tag = new ElementTag(tagName, node.attributes);
      writeNamespace(tag);

      // Write any attributes that exist in the object model.
      if (node.attributes!=null)
      {
        for (KeyValueAttribute at : (Vector<KeyValueAttribute>)node.attributes)
        {
          emit(" ");
          emit(at.qualifiedName);
          emit("=\"");
          writeEscaped(at.getValue());
          emit("\"");
        }
      }

      // If no content this is a terminated tag, otherwise we are open.
      if (hasChildren)
      {
        emit(">");
        writeText(node.formatValue(definition), true);
      }
      else
        emit("/>");
    }

    if (node.children!=null)
    {
      // Keep the tag open so that children see its namespaces.
      if (tag!=null)
        openTags.push(tag);

      for (int i=0; i<node.children.size(); i++)
      {
        ElementDefinition subDef = null;
        if (definition!=null)
        {
          XmlElement child = (XmlElement)node.children.get(i);
          subDef = definition.selectChild(child.name);
        }
        writeTree((XmlElement)node.children.get(i), subDef, true);
      }

      if (tag!=null)
        openTags.pop();
    }

    // Write any closing element.
    if (writeRoot && hasChildren)
    {
      emit("</");
      emit(node.qualifiedName);
      emit(">");
    }
  }

  /**
   * Writes the start tag of an element and keeps it open.
   *
   * @param name is the name of the element, qualified as needed using
   * namespaces.
   * @param attributes a key-value array of the elements attributes, or 'null'.
   */
  @Override
  public final void startElement(String name, String[] attributes)
  {
    openTag(name, attributes, true);
  }

  /* Writes the given element attributes to the stream, these are written
   * as 'key' 'equals' 'value' sequences, any separation white space is
   * taken care of automatically. If the attribute value is 'null' then
   * the attribute is omitted, if all attributes are omitted then no space
   * exists between the element name and its open tag character.
   */
  private void writeAttributes(String[] attributes)
  {
    if (attributes!=null)
    {
      for (int i=0; i<attributes.length; i+=2)
      {
        if (attributes[i+1]!=null)
        {
          emit(" ");
          emit(attributes[i]);
          emit("=\"");
          writeEscaped(attributes[i+1]);
          emit("\"");
        }
      }
    }
  }

  /**
   * Writes an element start tag and pushes it onto the open tags.
   *
   * @param name is the possibly prefixed element name.
   * @param attributes a key-value array of attributes, or 'null'.
   */
  private void openTag(String name, String[] attributes, boolean writeNow)
  {
    ElementTag tag = new ElementTag(name, attributes);
    emit("<"); emit(tag.name);
    writeNamespace(tag);
    openTags.push(tag);
    writeAttributes(attributes);
    emit(">");
  }

  /* Writes the namespace of the given tag if necessary; if the tag
   * has no prefix, the namespace isn't written (default namespace).
   */
  private void writeNamespace(ElementTag tag)
  {
    if (tag.prefix==null)
      return;

    // If this tag already declares the prefix then skip it.
    if (tag.declaresPrefix(tag.prefix))
      return;

    // If an already open tag uses or declares this prefix, skip it.
    boolean prefixDeclared = false;
    for (int i=0; i<openTags.size(); i++)
    {
      ElementTag openTag = (ElementTag)openTags.get(i);
      if (openTag.prefix!=null && openTag.prefix.equals(tag.prefix)
        ||
         openTag.declaresPrefix(tag.prefix))
      {
        prefixDeclared = true;
        break;
      }
    }
    if (prefixDeclared)
      return;

    // Resolve the name and write it out.
    String uri = NamespaceResolver.resolve(tag.prefix);
    emit(" xmlns:"); emit(tag.prefix);
    emit("=\""); emit(uri); emit("\"");
  }

  /**
   * Writes an empty element with the given name and attributes.
   */
  @Override
  public final void startAndEnd(String name, String[] attribs)
  {
    writeFullElement(name, attribs, null);
  }

  /**
   * Writes the given element, if value is 'null' writes an empty element,
   * otherwise writes the element with the escaped value as its content.
   */
  @Override
  public final void writeFullElement(String name, String[] attribs, String value)
  {
    if (value==null)
    {
      ElementTag tag = new ElementTag(name, attribs);
      emit("<"); emit(tag.name);
      writeNamespace(tag);
      writeAttributes(attribs);
      emit("/>");
    }
    else
    {
      openTag(name, attribs, false);
      writeText(value, true);
      closeTag(false);
    }
  }

  /* Writes the given text with XML markup characters escaped and
   * characters that are not legal in XML dropped.
   */
  public final void writeEscaped(String text)
  {
    // First test if we can write it out quickly.
    int pos = 0;
    int nextBad;
    if ((nextBad=HeaderSet.indexOfInvalidChar(text, pos))== -1)
    {
      emit(text);
      return;
    }

    // Else we need to look slowly.
    int lastWrittenPos = 0;
    while (nextBad!= -1)
    {
      if (nextBad!=lastWrittenPos)
      {
        emit(text.substring(lastWrittenPos, nextBad));
      }

      pos = nextBad;
      char badChar = text.charAt(pos);
      switch (badChar)
      {
        // Escape markup characters.
        case '<': emit("&lt;"); break;
        case '>': emit("&gt;"); break;
        case '&': emit("&#38;"); break;
        case '"': emit("&#34;"); break;

        // Form feed and vertical tab are not legal in XML; drop them.
        case '\f': break;
        case '\u000b': break;

        // Other characters are kept only if they are legal in XML.
        default:
          if (  badChar>0x08 && (badChar<0x0e || badChar>0x1f)
          && Character.isDefined(badChar)
          && !(badChar>=0xd800 && badChar<=0xdFFF)
        )
          emit(String.valueOf(badChar));
        break;
      }
      pos++;
      lastWrittenPos = pos;
      nextBad = HeaderSet.indexOfInvalidChar(text, pos);
    }

    if (lastWrittenPos<text.length())
      emit(text.substring(lastWrittenPos));
  }

  /**
   * Writes the given text escaped, nothing is written for 'null'.
   */
  @Override
  public final void writeEscapedText(String text)
  {
    writeText(text, true);
  }

  /**
   * Writes text to the document being generated. Nothing is
   * written for 'null'.
   *
   * @param content is the text to write
   * @param escape if true the text is escaped, otherwise written as it is.
   */
  @Override
  public final void writeText(String content, boolean escape)
  {
    if (content!=null)
    {
      if (escape)
        writeEscaped(content);
      else
        emit(content);
    }
  }

  /**
   * Writes the given text unescaped, nothing is written for 'null'.
   */
  public final void writeOptional(String content)
  {
    if (content!=null)
      emit(content);
  }

  /**
   * Writes a raw string to the output, unescaped.
   */
  public final void write(String content)
  {
    emit(content);
  }

  /**
   * Closes the most recently opened element.
   */
  @Override
  public final void endElement()
  {
    closeTag(true);
  }

  /* Writes the closing tag of the most recently opened element. */
  private void closeTag(boolean writeNow)
  {
    ElementTag tag = (ElementTag)openTags.pop();
    emit("</"); emit(tag.name); emit(">");
  }

  /**
   * Closes all elements that are still open.
   */
  public final void closeAll()
  {
    while (!openTags.empty())
      closeTag(true);
  }
  
  /**
   * Reverts this writer to its initial state so that it can be reused.
   */
  @Override
  public void reset()
  {
    super.reset();
    openTags.clear();
  }

  // Receives all text written by this writer.
  protected abstract void emit(String value);
}
