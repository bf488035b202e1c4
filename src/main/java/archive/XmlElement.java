package archive;

import arc.dtype.DataTypeFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.parser.XPathCompiler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <p>
 * XML Element. A Node with an optional value and 0 or more KeyValueAttributes and/or
 * descendant Nodes. The value may be of a variety of Java types.
 * </p>
 */
public final class XmlElement extends XmlNode
{
  /**
   * Set by addChild, addChildren and appendChildrenOf and cleared by removeChild; elements built
   * by the constructors start with no parent.
   */
  private XmlElement parent;

  // This is the unqualified name (ie with namespace prefix removed)
  public String name;
  // This is the fully qualified name (ie the name as given, including any prefix)
  public String qualifiedName;
  /**
   * May hold any Java type; getValue and formatValue render it as text.
   */
  public Object value;

  /**
   * Both lists stay null until the first child or attribute is added, so every reader checks for
   * null.
   */
  public Vector<XmlElement> children = null;
  public Vector<KeyValueAttribute> attributes = null;

  private boolean dirty;

  //................................................................................................

  public XmlElement(String name)
  {
    super();
    this.parent = null;
    setName(name);
    this.value = null;
    this.dirty = false;
  }

  public XmlElement(String nameIn, Object valueIn)
  {
    super();
    this.parent = null;
    setName(nameIn);
    this.value = valueIn;
    this.dirty = false;
  }

  @Override
  public final XmlElement getParent()
  {
    return this.parent;
  }

  @Override
  public final String getName()
  {
    return this.name;
  }

  /**
   * Return the element name and, if present, name=value pairs from the attribute list.
   */
  public final String getNameWithAttributes()
  {
    // Example: element ns:item with attributes id=7 and kind=a gives "ns:item[id=7, kind=a]".
    String result = qualifiedName;
    if(attributes != null && attributes.size() > 0)
    {
      result += "[";
      for(int i=0; i<attributes.size(); i++)
      {
        if(i > 0) result += ", ";
        KeyValueAttribute attr = attributes.get(i);
        result += attr.localName + "=" + attr.getValue();
      }
      result += "]";
    }
    return result;
  }

  @Override
  public final String getValue()
  {
    return this.formatValue(null);
  }

  /**
   * Format the element value in terms of the specified definition.
   * <p>
   * The element's value may be an intrinsic runtime object that is not a String. If so a formatted
   * String value is computed from the value type specified by the definition. If no definition is
   * specified, or formatting with it fails, the natural or stored value type is used.
   * </p>
   */
  public final String formatValue(ElementDefinition def)
  {
    // A null value stays null with or without a definition.
    if(this.value == null) return null;
    String result = null;
    if(def == null)
      result = DataTypeFactory.toText(this.value);
    else
    {
      try
      {
        // Any failure in the definition's formatter, runtime errors included, falls back to the
        // natural text form.
        result = def.type.format(this.value);
      }
      catch (Throwable t)
      {
        result = DataTypeFactory.toText(this.value);
      }
    }
    return result;
  }

  //................................................................................................

  @Override
  public final String toString()
  {
    return this.toXml(null, true);
  }

  /**
   * Serialise this element tree as XML text using a pooled writer.
   * Returns null if the conversion fails.
   */
  public final String toXml(ElementDefinition def, boolean brackets)
  {
    String result = null;
    // The writer goes back to the pool in the finally block whether or not writing succeeds.
    StringXmlWriter writer = XmlWriterPool.acquire();
    try
    {
      writer.writeTree(this, null, brackets);
      result = writer.getText();
    }
    catch(Throwable e)
    {
      // Failures are printed and reported as a null result rather than thrown.
      result = null;
      System.out.println("XML convert to string error: " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      XmlWriterPool.release(writer);
    }
    return result;
  }

  //................................................................................................

  /**
   * For elements, changes the stored (intrinsic/natural) value. 
   */
  @Override
  public final void setValue(String value)
  {
    // Replaces any typed value with this String.
    this.value = value;
  }

  //................................................................................................

  /**
   * Get the node in this XmlTree corresponding to the given XPath.
   * Returns null if the compiled path has no steps.
   */
  public final XmlNode selectNode(String path) throws ExSyntaxError
  {
    String xpath = trimSlashes(path);
    XPathPattern pattern = XPathCompiler.compile(xpath);
    // A path with no steps selects nothing.
    if(pattern.steps == null) return null;
    return pattern.findOrCreate(this, 0, false, null);
  }

  /**
   * Get the String value of the node in this XmlTree corresponding to the given XPath.
   * Returns null if no node is found.
   */
  public final String selectString(String path) throws ExSyntaxError
  {
    XmlNode node = this.selectNode(path);
    if(node == null) return null;
    return node.getValue();
  }

  // --------------------------------------------------------------------------------------------
  //  Typed selection methods
  // --------------------------------------------------------------------------------------------

  public final boolean selectBoolean(String path)
  {
    // Any failure, including ExSyntaxError from the path, leaves as an undeclared exception; a
    // parse failure is replaced by one naming the path and value.
    try
    {
      String retval = selectString(path);
      boolean result = false;
      try
      {
        result = BooleanOptionType.parseBoolean(retval);
      }
      catch(Throwable t)
      {
        throw new Exception("XPath " + path + " (value=" + retval + ") is not a boolean.");
      }
      return result;
    }
    catch(Throwable e)
    {
      // sneakyThrow never returns; the throw only tells the compiler the method ends here.
      throw sneakyThrow(e);
    }
  }

  public final boolean selectBooleanOr(String path, boolean defval)
  {
    try
    {
      boolean result = false;
      String retval = selectString(path);
      // Only a missing node or a null value yields defval without parsing; a present value always
      // goes to the parser.
      if(retval == null)
        result = defval;
      else
      {
        try
        {
          result = BooleanOptionType.parseBooleanOrDefault(retval, defval);
        }
        catch(Throwable t)
        {
          throw new Exception("XPath " + path + " (value=" + retval + ") is not a boolean.");
        }
      }
      return result;
    }
    catch(Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  public final int selectIntOr(String path, int defval)
  {
    try
    {
      int result = 0;
      String retval = selectString(path);
      // A missing node or null value returns defval, but an unparseable value throws rather than
      // defaulting.
      if(retval == null)
        result = defval;
      else
      {
        try
        {
          result = IntegerType.parseInteger(retval);
        }
        catch(Throwable t)
        {
          throw new Exception("XPath " + path + " (value=" + retval + ") is not an integer.");
        }
      }
      return result;
    }
    catch(Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  public final long selectLong(String path)
  {
    try
    {
      long result = 0;
      // There is no default here: a missing node reaches the parser as null.
      String retval = selectString(path);

      try
      {
        result = LongType.parseLong(retval);
      }
      catch(Throwable t)
      {
        throw new Exception("XPath " + path + " (value=" + retval + ") is not a long integer.");
      }
      return result;
    }
    catch(Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  public final java.util.Date selectDateOr(String path, java.util.Date defval)
  {
    try
    {
      java.util.Date result = null;
      String retval = selectString(path);
      if(retval == null)
        result = defval;
      else
      {
        try
        {
          result = DateType.parseDefault(retval);
        }
        catch(Throwable t)
        {
          // The parser's own message is kept in the wrapped error.
          throw new Exception("XPath " + path + " (value=" + retval + ") is not a recognized date: " + t.getMessage());
        }
      }
      return result;
    }
    catch(Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Get the non-null String values of the nodes in this XmlTree corresponding to the given XPath.
   * Returns null if the compiled path has no steps or no node list is produced.
   */
  public final Collection selectValues(String path) throws ExSyntaxError
  {
    String xpath = trimSlashes(path);
    Collection result = null;
    boolean sorted = false;
    XPathPattern pattern = XPathCompiler.compile(xpath);
    if(pattern.steps == null) return null;

    List dataNodes = pattern.selectNodes(this, 0);
    if(dataNodes == null)
      result = null;
    else
    {
      if(sorted)
        result = new TreeSet<Object>();
      else
        result = new Vector<Object>(dataNodes.size());

      // Nodes whose value is null are skipped, so the result can be shorter than the match list,
      // or empty.
      for(int i=0; i<dataNodes.size(); i++)
      {
        XmlNode node = (XmlNode) dataNodes.get(i);
        if(node.getValue() != null)
          result.add(node.getValue());
      }
    }
    return result;
  }

  //................................................................................................

  /**
   * <p>
   * Return the descendant tree node that matches the given path, one "/" separated step at a time.
   * The first matching child is used for each step. If no child matches a step that has no
   * predicate and "create" is true, a new child element with that name is added.
   * </p>
   * <p>
   * Step forms are:
   * </p>
   * <table>
   * <tr><td>.</td><td>The current node.</td></tr>
   * <tr><td>A</td><td>First child node of the current node selected by name.</td></tr>
   * <tr><td>A[N]</td><td>Nth (0-based) child node of the current node selected by name.</td></tr>
   * <tr><td>A[@Attr='value']</td><td>First child node of the current node whose named attribute has the specified value.</td></tr>
   * <tr><td>A[Child='value']</td><td>First child node of the current node which has a child of the given name and value.</td></tr>
   * <tr><td>A[.='value']</td><td>First child node of the current node whose value is as specified.</td></tr>
   * </table>
   * @param xpathIn path of the form "Ancestor1/Ancestor2/Node" that is used to locate the Node.
   * @return The descendant Node or NULL if no node met the requirements of the path.
   */
  public XmlElement selectOrCreate(String xpathIn, boolean create) throws XmlDoc.ExInvalidPathSyntax
  {
    ParsedPathStep step = new ParsedPathStep();
    XmlElement result = null;
    String xpath = trimSlashes(xpathIn);
    String subpath = null;
    String firstStep = null;

    // Only the first step is handled here; the rest is resolved by recursion on the matched child.
    // Example: "a/b[2]/c" gives firstStep "a" and subpath "b[2]/c".
    int slash = xpath.indexOf('/');
    if(slash == -1)
      firstStep = xpath;
    else
    {
      firstStep = xpath.substring(0, slash);
      subpath = xpath.substring(slash+1);
    }

    // Separate the name from bracketed parameters
    step.name = firstStep;
    int open = step.name.indexOf("[");
    if(open != -1)
    {
      step.hasPredicate = true;
      if(!step.name.endsWith("]")) throw new XmlDoc.ExInvalidPathSyntax(firstStep, "missing closing ]");
      // For "item[@id='7']" this yields predicate "@id='7'" and name "item".
      String predicate = step.name.substring(open+1, step.name.length()-1);
      // The name is everything up to the "["
      step.name = step.name.substring(0, open);

      // Numeric predicate without an @, childname, . or attr=v
      boolean isNumber = true;
      if(predicate.startsWith("@"))
        parsePredicate(step, predicate.substring(1));
      else
      {
        // An all-digit predicate is a position; anything else must be name='value'.
        for(int i=0; i<predicate.length(); i++)
          if(!Character.isDigit(predicate.charAt(i)))
          {
            isNumber = false;
            break;
          }
        if(isNumber)
          step.index = Integer.parseInt(predicate);
        else
        {
          // Now values with no @ are treated as child elements (or "." for the node's own value)
          parsePredicate(step, predicate);
          // parsePredicate fills attrName, so the name is moved to childName to mark a child-value
          // test.
          step.childName = step.attrName;
          step.attrName = null;
        }
      }
    }
    // If a namespace prefix was given, do a qualified match on element names.
    if(step.name.indexOf(':') != -1) step.hasNamespace = true;

    // Search the currently selected Node for a child Node whose name matches the xpath and then recurse.
    if(firstStep.equals("."))
      result  = this;
    else
    {
      if(this.children != null)
      {
        Vector<XmlElement> selected = null;
        if(step.name == null && step.index != -1)
        {
          // An index by itself selects a specific sibling node
          if(step.index >= this.children.size())
            selected = null;
          else
          {
            selected = new Vector<XmlElement>(1);
            selected.add(this.children.get(step.index));
          }
        }
        else
        {
          // Counts only name-matched children, so "B[1]" over children B, C, B picks the second B.
          int matchIndex = 0;
          for(int i=0; i<this.children.size(); i++)
          {
            XmlElement child = this.children.get(i);
            // qualified name or unqualified name
            boolean nameMatched = (step.hasNamespace)
                ? child.qualifiedName.equalsIgnoreCase(step.name)
                : child.name.equalsIgnoreCase(step.name);
            // Where there is a name match then we have a candidate to consider further
            if(nameMatched)
            {
              boolean includeChild = false;
              // Attribute predicate, child name predicate or numeric index predicate?
              if(step.attrName != null)
              {
                // Attribute names follow findAttribute rules (case-insensitive); the attribute
                // value must match exactly.
                KeyValueAttribute attr = child.findAttribute(step.attrName);
                includeChild = attr != null && (step.attrValue == null || attr.getValue().equals(step.attrValue));
              }
              else if(step.childName != null)
              {
                // A child name of "." compares the value of this child itself.
                if(step.childName.equals("."))
                {
                  if(step.attrValue != null)
                    includeChild = child.formatValue(null) != null && child.formatValue(null).equals(step.attrValue);
                  else
                    includeChild = true;
                }
                else
                {
                  List<XmlElement> candidates = child.children;
                  if(candidates != null)
                  {
                    for(int j=0; j<candidates.size(); j++)
                    {
                      XmlElement candidate = candidates.get(j);
                      // Grandchildren are compared on their local name, case-insensitively.
                      if(candidate.name.equalsIgnoreCase(step.childName))
                      {
                        // With no value expected any grandchild of that name matches;
                        // otherwise its value must equal the expected value.
                        if(step.attrValue == null)
                          includeChild = true;
                        else if(candidates.get(j).formatValue(null) != null && candidates.get(j).formatValue(null).equals(step.attrValue))
                          includeChild = true;
                      }
                    }
                  }
                }
              }
              else if(step.index == -1 || (step.index != -1 && (step.index == matchIndex++)))
                includeChild = true;

              // Only the first matching child is used.
              if(includeChild)
              {
                if(selected == null) selected = new Vector<XmlElement>(1);
                selected.add(child);
                if(selected.size() > 0)
                  break;
              }
            }
          }
        }
        // Null when no child matched; the create step below may still supply one.
        result = (selected == null) ? null : selected.get(0);
      }

      // Only a step given by name alone (no predicate) is created when missing.
      if(result == null && create && !step.hasPredicate)
      {
        if(this.children == null) this.children = new Vector<XmlElement>(1);
        result = new XmlElement(step.name);
        this.addChild(result);
      }
    }

    // We found a node for the path component; recurse so we can find the rest of the XPath
    if(result != null && subpath != null)
      result = result.selectOrCreate(subpath, create);
    return result;
  }

  /**
   * <p>
   * Get all nodes in this XmlTree that correspond to the given XPath.
   * Returns null if the compiled path has no steps.
   * </p>
   */
  public final Vector<XmlElement> selectNodes(String path) throws ExSyntaxError
  {
    String xpath = trimSlashes(path);
    XPathPattern pattern = XPathCompiler.compile(xpath);
    if(pattern.steps == null) return null;
    return pattern.selectNodes(this, 0);
  }

  //................................................................................................
  // Instance methods. Use these to manipulate the XML document.
  //................................................................................................

  // Case-insensitive match on the qualified name if the given name has a prefix, else on the local name
  public final KeyValueAttribute findAttribute(String name)
  {
    if(this.attributes == null) return null;
    boolean qualified = name.indexOf(':') != -1;
    for(KeyValueAttribute attr : this.attributes)
    {
      if(qualified)
      {
        if(attr.qualifiedName.equalsIgnoreCase(name))
          return attr;
      }
      else
      {
        if(attr.localName.equalsIgnoreCase(name))
          return attr;
      }
    }
    return null;
  }

  //................................................................................................

  /**
   * Add a descendant to this Node.
   */
  public final void addChild(XmlElement added)
  {
    // A null child is ignored. The parent is reassigned without removing the child from any
    // earlier parent's list.
    if(added == null) return;
    if(this.children == null) this.children = new Vector<XmlElement>(4);
    this.children.add(added);
    added.parent = this;
  }

  public final void addChildren(Collection<XmlElement> children)
  {
    if(children == null) return;
    if(this.children == null) this.children = new Vector<XmlElement>(children.size());
    for(XmlElement child : children)
    {
      // Children are attached in the collection's iteration order.
      child.parent = this;
      this.children.add(child);
    }
  }

  public final void appendChildrenOf(XmlElement srcBlock)
  {
    if(srcBlock == null || srcBlock.children == null) return;
    // Elements are shared, not copied: each stays in srcBlock's list while its parent becomes this
    // element.
    for(XmlElement element : srcBlock.children)
      this.addChild(element);
  }

  public final void addAttribute(KeyValueAttribute attribute)
  {
    // The duplicate check follows findAttribute rules; a duplicate throws IllegalArgumentException
    // and leaves the list unchanged.
    if(this.attributes == null)
      this.attributes = new Vector<KeyValueAttribute>(2);
    else if(this.findAttribute(attribute.qualifiedName) != null)
      throw new IllegalArgumentException("Attribute "+attribute.localName+" has already been added to the element " + name);
    this.attributes.add(attribute);
    attribute.parent = this;
  }

  public final void removeAttribute(KeyValueAttribute attribute)
  {
    if(this.attributes == null) return;

    for(Iterator<KeyValueAttribute> iter = this.attributes.iterator(); iter.hasNext();)
    {
      KeyValueAttribute candidate = iter.next();
      // Only the first equal attribute is removed and detached.
      if(attribute.equals(candidate))
      {
        iter.remove();
        candidate.parent = null;
        return;
      }
    }
  }

  public final boolean removeChild(XmlElement child)
  {
    if(this.children == null) return false;
    for(Iterator<XmlElement> iter = this.children.iterator(); iter.hasNext(); )
    {
      XmlElement candidate = iter.next();
      // Matches by identity, so the given child is the one removed.
      if(child == candidate)
      {
        iter.remove();
        candidate.parent = null;
        return true;
      }
    }
    return false;
  }

  //................................................................................................
  // Copy and compare sub-trees to see if they have changed
  //................................................................................................

  @Override
  public final boolean equals(Object o)
  {
    return (o instanceof XmlElement) && this.sameHeader((XmlElement)o)
        && SingleFileSource.equalsNullSafe(this.formatValue(null), ((XmlElement)o).formatValue(null))
        && this.sameContent((XmlElement)o, true);
  }

  private boolean sameHeader(XmlElement node2)
  {
    // Qualified name for namespace-aware checking
    if(!this.qualifiedName.equalsIgnoreCase(node2.qualifiedName))
        return false;

    // Attributes count and name/value checks
    if(node2.attributes == null)
      return this.attributes == null;
    if(this.attributes == null)
      return false;
    if(this.attributes.size() != node2.attributes.size())
      return false;
    // Attributes are looked up by local name, so their order does not matter here, unlike in
    // sameContent.
    for(KeyValueAttribute otherAttr : node2.attributes)
    {
      KeyValueAttribute myAttr = this.findAttribute(otherAttr.localName);
      if(myAttr == null) return false;
      if(!otherAttr.getValue().equals(myAttr.getValue()))
        return false;
    }
    return true;
  }

  /**
   * Compare the children of two Nodes to see if they are the same.
   * <p>
   * The child lists are traversed in parallel, comparing attributes and values in order, and then
   * each pair of children is compared recursively.
   * </p>
   */
  private boolean sameContent(XmlElement node2, boolean initialCall)
  {
    // Child checks - recurse till we get to the end
    if(this.children == null)
      return node2.children == null;
    if(node2.children == null)
      return false;
    if(this.children.size() != node2.children.size())
      return false;

    // Children are compared pairwise by position. Attributes are compared in order via
    // KeyValueAttribute.equals, and values as formatted text.
    List<XmlElement> nodeAKids = this.children;
    List<XmlElement> nodeBKids = node2.children;

    for(int i=0; i<nodeAKids.size(); i++)
    {
      XmlElement nodeA = nodeAKids.get(i);
      XmlElement nodeB = nodeBKids.get(i);
      if(!nodeA.qualifiedName.equalsIgnoreCase(nodeB.qualifiedName))
        return false;
      List<KeyValueAttribute> attrsA = nodeA.attributes;
      List<KeyValueAttribute> attrsB = nodeB.attributes;
      if(nodeA.attributes == null)
      {
        if(nodeB.attributes != null)
          return false;
      }
      else
      {
        if(nodeB.attributes == null)
          return false;
        if (attrsA.size() != attrsB.size())
          return false;
        for(int j=0; j<attrsA.size(); j++)
          if(!attrsA.get(j).equals(attrsB.get(j)))
            return false;
      }
      if(!SingleFileSource.equalsNullSafe(nodeA.formatValue(null), nodeB.formatValue(null)))
        return false;
      if(!nodeA.sameContent(nodeB, true))
        return false;
    }
    return true;
  }

  //................................................................................................

  /**
   * Copy the value of the source into this element and merge its children: children with a
   * matching header are merged recursively, the others are added.
   */
  public final void copyFrom(XmlElement source)
  {
    if(source == null) return;
    // The value is stored as formatted text, so a typed source value becomes a String here.
    this.value = source.formatValue(null);
    if(source.children == null) return;
    if(this.children == null)
    {
      // Source children are attached, not copied; they also stay in the source's list.
      for(XmlElement sourceChild : source.children)
      {
        this.addChild(sourceChild);
      }
    }
    else
    {
      // Build a temporary matched collection of children
      Vector<XmlElement> matched = new Vector<XmlElement>(this.children);
      for(XmlElement sourceChild : source.children)
      {
        boolean found = false;
        for(int i=0; i<matched.size(); i++)
        {
          XmlElement headerChild = matched.get(i);
          if(headerChild == null) continue;
          if(headerChild.sameHeader(sourceChild))
          {
            headerChild.copyFrom(sourceChild);
            // This makes sure we don't re-use this child for another source
            matched.set(i, null);
            found = true;
            break;
          }
        }
        // No matching destination child - just add the source child.
        if(!found) this.addChild(sourceChild);
      }
    }
  }

  //................................................................................................

  private void setName(String name)
  {
    // Example: "ns:item" gives name "item" and qualifiedName "ns:item".
    final int colon = name.indexOf(':');
    if(colon == -1)
    {
      this.name = name;
      this.qualifiedName = name;
      return;
    }
    this.name = name.substring(colon+1);
    this.qualifiedName = name;
  }

  //................................................................................................
  // XPath helper methods
  //................................................................................................

  // Strip leading and trailing slashes; null if the path consists only of slashes.
  private static String trimSlashes(String path)
  {
    // Example: "//a/b//" becomes "a/b"; "/" and "//" give null.
    String result = path;
    while(result.startsWith("/")) { if(result.length() == 1) return null; result = result.substring(1); }
    while(result.endsWith("/"))   result = result.substring(0, result.length()-1);
    return result;
  }

  /**
   * Parse a predicate expression of the form "name='value'" into its two parts.
   * @param step the step whose attrName and attrValue are set.
   * @param text an expression in the way of "name='value'"
   */
  private static void parsePredicate(ParsedPathStep step, String text) throws XmlDoc.ExInvalidPathSyntax
  {
    // Splits at the first '=', so the value may itself contain '='. Example: "id='7'" sets
    // attrName "id" and attrValue "7".
    int eq = text.indexOf('=');
    if(eq == -1)
      throw new XmlDoc.ExInvalidPathSyntax(text, "missing equality (=). Expected name='value'");
    step.attrName = text.substring(0, eq);
    step.attrValue = text.substring(eq+1);
    if(!step.attrValue.startsWith("'") || !step.attrValue.endsWith("'"))
      throw new XmlDoc.ExInvalidPathSyntax(text, "value is not quoted. Expected name='value'");
    if(step.attrValue.length() > 2)
      step.attrValue = step.attrValue.substring(1, step.attrValue.length()-1);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at call sites, so checked throwables pass without a throws
    // clause; the cast is erased and the original object is thrown.
    throw (T) thrown;
  }
}
