/*
 * Defines an element in a schema tree and checks parsed XmlElement trees against it. Definitions
 * are built by adding attribute and child definitions, which sets each one's parent so getPath can
 * join names into paths such as root/item. selectChild walks that tree by a slash-separated path.
 * validate walks a parsed element alongside its definition: each child definition claims its
 * matching elements through collectMatching, and anything left unclaimed is rejected. A definition
 * may be added as its own child, and matchesDefinition, addChild and validate each handle that
 * self-nesting case.
 */
package archive;

import arc.dtype.XmlDocType;
import arc.xml.XmlDocDefinition.ExInvalidXpath;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

public final class ElementDefinition extends SchemaNode
{

  /**
   * Occurrence bounds are checked after the base constructor has stored them; for example,
   * minOccurs 2 with maxOccurs 1 is rejected. Both lists start empty, and children are checked by
   * default.
   */
  public ElementDefinition(String name, OptionType type, String defaultValue, int minOccurs, int maxOccurs)
  {
    super(name, type, defaultValue,  minOccurs, maxOccurs);
    if(minOccurs < 0)
      throw new IllegalArgumentException("Min occurs must be in the range [0,Integer.MAX_VALUE]");
    if(maxOccurs < minOccurs)
      throw new IllegalArgumentException("Max occurs must be in the range [min occurs,Integer.MAX_VALUE]");
    attributeDefs = new Vector(2);
    childDefs = new Vector(2);
    checkChildren = true;
    visited = false;
  }

  /**
   * Two element definitions share a name only when their names are equal and their attribute
   * definitions match pairwise in the same order, so the same attributes listed in another order
   * count as different.
   */
  public final boolean sameName(SchemaNode def)
  {
    if(!super.sameName(def))
      return false;
    if(!(def instanceof ElementDefinition))
      return false;
    ElementDefinition elementDef = (ElementDefinition)def;
    if(attributeDefs.size() != elementDef.attributeDefs.size())
      return false;
    for(int i = 0; i < attributeDefs.size(); i++)
      if(!((AttributeDefinition)attributeDefs.get(i)).matchesDefinition((AttributeDefinition)elementDef.attributeDefs.get(i)))
        return false;

    return true;
  }

  /**
   * Extends the base comparison with checkChildren, the counts of attributes and children, and an
   * order-sensitive pairwise comparison of both lists that recurses into child definitions.
   */
  public final boolean matchesDefinition(SchemaNode def)
  {
    if(!super.matchesDefinition(def))
      return false;
    if(!(def instanceof ElementDefinition))
      return false;
    ElementDefinition elementDef = (ElementDefinition)def;
    if(checkChildren != elementDef.checkChildren)
      return false;
    if(attributeDefs.size() != elementDef.attributeDefs.size())
      return false;
    if(childDefs.size() != elementDef.childDefs.size())
      return false;
    for(int i = 0; i < attributeDefs.size(); i++)
      if(!((AttributeDefinition)attributeDefs.get(i)).matchesDefinition((AttributeDefinition)elementDef.attributeDefs.get(i)))
        return false;

    // A definition nested in itself matches one nested in itself at the same place.
    for(int i = 0; i < childDefs.size(); i++)
      if(childDefs.get(i) == this ? elementDef.childDefs.get(i) != elementDef : !((ElementDefinition)childDefs.get(i)).matchesDefinition((ElementDefinition)elementDef.childDefs.get(i)))
        return false;

    return true;
  }

  /**
   * Sets the visited flag on this definition and spreads it through its descendants, returning at
   * once when the flag already has the wanted value. stopOnDefinitions records each definition
   * already reached, so a cycle such as a self-nested definition is descended into only once.
   * Membership goes by path, because SchemaNode equality compares getPath().
   */
  private void markVisited(Set stopOnDefinitions, boolean toVisited)
  {
    if(visited == toVisited)
      return;
    visited = toVisited;
    if(childDefs != null)
    {
      for(int i = 0; i < childDefs.size(); i++)
      {
        ElementDefinition elementDef = (ElementDefinition)childDefs.get(i);
        if(!stopOnDefinitions.contains(elementDef))
        {
          stopOnDefinitions.add(elementDef);
          elementDef.markVisited(stopOnDefinitions, toVisited);
        }
      }

    }
  }

  /**
   * A definition with no parent returns its bare name; a child named item under root yields
   * root/item.
   */
  public final String getPath()
  {
    if(parent != null)
    {
      return parent.getPath() + "/" + name;
    } else
    {
      return name;
    }
  }

  public final ElementDefinition selectChild(String xpath)
  {
    String name = null;
    String next = null;
    int slash = xpath.indexOf('/');
    if(slash == -1)
    {
      name = xpath;
      next = null;
    } else
    {
      name = xpath.substring(0, slash);
      next = xpath.substring(slash + 1);
    }
    // A segment may carry a predicate of the form name[@attr='value']
    String attributeName = null;
    String value = null;
    int leftBracket = name.indexOf("[");
    if(leftBracket != -1)
    {
      // The predicate is taken to end at the last character of the segment, and the quotes around
      // the value are dropped as its first and last characters.
      String insideBrackets = name.substring(leftBracket + 1, name.length() - 1);
      name = name.substring(0, leftBracket);
      int equals = insideBrackets.indexOf('=');
      if(equals != -1)
      {
        String attributeRef = insideBrackets.substring(0, equals);
        String quotedValue = insideBrackets.substring(equals + 1);
        // A predicate without a leading @ is ignored, so the segment then matches by name alone.
        if(attributeRef.startsWith("@"))
        {
          attributeName = attributeRef.substring(1);
          value = quotedValue.substring(1, quotedValue.length() - 1);
        }
      }
    }
    ElementDefinition selected = null;
    if(name.equals("."))
      selected = this;
    else
    if(name.equals(".."))
    {
      // On a definition with no parent this yields null.
      selected = (ElementDefinition)parent;
    } else
    {
      if(childDefs != null)
      {
        // The loop stops at the first child whose name, and predicate if any, matches.
        for(Iterator it = childDefs.iterator(); it.hasNext() && selected == null;)
        {
          ElementDefinition child = (ElementDefinition)it.next();
          // Names are compared ignoring case.
          if(!child.name.equalsIgnoreCase(name))
            continue;
          if(attributeName == null)
          {
            selected = child;
            continue;
          }
          AttributeDefinition attribute = child.findAttribute(attributeName);
          if(attribute == null)
            continue;
          // A child is chosen only if it defines the named attribute and the value passes that
          // attribute's own validity check, rather than a plain string comparison.
          if(value == null || attribute.isValidValue(value))
            selected = child;
        }

      }
    }
    if(selected != null && next != null)
      selected = selected.selectChild(next);
    return selected;
  }

  /**
   * Linear search ignoring case, so ID and id count as the same attribute; returns null when
   * nothing matches.
   */
  private AttributeDefinition findAttribute(String name)
  {
    if(attributeDefs != null)
    {
      for(Iterator it = attributeDefs.iterator(); it.hasNext();)
      {
        AttributeDefinition def = (AttributeDefinition)it.next();
        if(def.name.equalsIgnoreCase(name))
          return def;
      }

    }
    return null;
  }

  /**
   * Rejects a second attribute whose name matches ignoring case, then makes this element its
   * parent, which AttributeDefinition.getPath relies on.
   */
  public final AttributeDefinition addAttribute(AttributeDefinition attributeDef)
  {
    AttributeDefinition existing = findAttribute(attributeDef.name);
    if(existing != null)
    {
      throw new IllegalArgumentException("The element " + getPath() + " already has a definition for attribute " + attributeDef.name);
    }
    attributeDef.parent = this;
    attributeDefs.add(attributeDef);
    return attributeDef;
  }

  public final ElementDefinition addChild(ElementDefinition child)
  {
    // Duplicates are checked only while this definition is not marked visited. Because the check
    // uses sameName, two children with the same name but different attribute definitions may
    // coexist.
    if(!visited && childDefs != null)
    {
      for(int i = 0; i < childDefs.size(); i++)
        if(child.sameName((ElementDefinition)childDefs.get(i)))
        {
          throw new IllegalArgumentException("The element " + getPath() + " already has a definition for element (named) '" + child.name + "'");
        }

    }
    // A definition nested in itself keeps its own parent.
    if(child != this)
      child.parent = this;
    // The child and its descendants are brought to this definition's visited state before the
    // child is stored.
    boolean toVisited = visited;
    if(child.visited != toVisited)
      child.markVisited(new HashSet(), toVisited);
    childDefs.add(child);
    return child;
  }

  /**
   * An element with no type accepts only a missing or empty value. With value validation switched
   * off, any value passes.
   */
  public final boolean isValidValue(String formattedValue)
  {
    if(!validatesValue)
      return true;
    if(type != null)
      return super.isValidValue(formattedValue);
    return formattedValue == null || formattedValue.length() == 0;

  }

  /**
   * Checks one parsed element against this definition and replaces attribute and element values
   * with the results of parseValue. isRoot gates the attribute checks. When checkTotal is false,
   * the missing and minimum-count checks are skipped, but maximum counts are still enforced. The
   * first violation ends validation with an ExInvalidXpath that names contextPath.
   */
  public final void validate(String contextPath, XmlElement rootElement, boolean isRoot, boolean checkTotal)
    throws ExInvalidXpath, ParseException
  {
    LinkedList attributes = null;
    if(isRoot)
    {
      // Works on a copy of the attributes: collectMatching removes each one it claims, so whatever
      // remains afterwards has no definition.
      attributes = new LinkedList();
      if(rootElement.attributes != null)
        attributes.addAll(rootElement.attributes);
    }
    if(isRoot)
    {
      for(Iterator it = attributeDefs.iterator(); it.hasNext();)
      {
        AttributeDefinition attributeDef = (AttributeDefinition)it.next();
        Collection matchingAttributes = collectMatching(attributeDef.name, null, attributes);
        // collectMatching returns null, not an empty collection, when nothing matches.
        if(matchingAttributes == null)
        {
          if(attributeDef.minOccurs > 0)
          {
            throw new ExInvalidXpath(contextPath, "missing attribute '" + attributeDef.name + "'");
          }
          continue;
        }
        if(checkTotal)
        {
          int total = matchingAttributes.size();
          if(total < attributeDef.minOccurs)
          {
            throw new ExInvalidXpath(contextPath, "not enough attributes '" + attributeDef.name + "': expected at least " + attributeDef.minOccurs);
          }
        }
        // AttributeDefinition's constructor sets maxOccurs to 1, so two matching attributes fail
        // here.
        int total = matchingAttributes.size();
        if(total > attributeDef.maxOccurs)
        {
          throw new ExInvalidXpath(contextPath, "too many attributes '" + attributeDef.name + "': expected at most " + attributeDef.maxOccurs);
        }
        KeyValueAttribute kvAttr;
        // The update step runs only after a value has passed the check, and it stores the parsed
        // value back on the attribute.
        for(Iterator matchIt = matchingAttributes.iterator(); matchIt.hasNext(); kvAttr.value = attributeDef.parseValue(kvAttr.getValue()))
        {
          kvAttr = (KeyValueAttribute)matchIt.next();
          if(attributeDef.isValidValue(kvAttr.getValue()))
            continue;
          throw new ExInvalidXpath(contextPath, "invalid value '" + kvAttr.getValue() + "' for attribute '" + attributeDef.name
            + "': expected " + attributeDef.describeType() + ": found '" + kvAttr.getValue() + "'");
        }

      }

      // Only leftovers whose qualified name starts with xmlns: are tolerated; SaxDocBuilder
      // records namespace declarations as such attributes.
      if(attributes.size() > 0)
      {
        for(Iterator leftoverIt = attributes.iterator(); leftoverIt.hasNext();)
        {
          KeyValueAttribute kvAttr = (KeyValueAttribute)leftoverIt.next();
          if(!kvAttr.qualifiedName.startsWith("xmlns:"))
          {
            throw new ExInvalidXpath(contextPath, "unexpected attribute '" + kvAttr.localName + "'");
          }
        }

      }
    }
    // With child checking off, neither the children nor any unexpected sub-elements are examined.
    if(!checkChildren)
      return;
    // A childless definition whose type is the XML document type accepts any content.
    if(childDefs.isEmpty() && type != null && type.isSameTypeAs(XmlDocType.INSTANCE))
      return;
    // Uses the same claiming scheme as attributes: each child definition removes the elements it
    // matches from this copy.
    LinkedList children = new LinkedList();
    if(rootElement.children != null)
      children.addAll(rootElement.children);
    for(Iterator childDefIt = childDefs.iterator(); childDefIt.hasNext();)
    {
      ElementDefinition childDef = (ElementDefinition)childDefIt.next();
      // A definition nested in itself does not require its own element
      boolean checkMissingElements = checkTotal;
      if(childDef == this)
        checkMissingElements = false;
      String childName = childDef.name;
      Collection matchingChildren = collectMatching(childName, childDef.attributeDefs, children);
      if(matchingChildren == null)
      {
        if(checkMissingElements && childDef.minOccurs > 0)
        {
          throw new ExInvalidXpath(contextPath, "missing element '" + childDef.name + "'");
        }
        continue;
      }
      // With minOccurs 2 and one match, this fails only when checkTotal is set. With maxOccurs 2
      // and three matches, the next check fails either way.
      if(checkTotal)
      {
        int total = matchingChildren.size();
        if(total < childDef.minOccurs)
        {
          throw new ExInvalidXpath(contextPath, "not enough elements '" + childDef.name + "': expected at least " + childDef.minOccurs);
        }
      }
      int total = matchingChildren.size();
      if(total > childDef.maxOccurs)
      {
        throw new ExInvalidXpath(contextPath, "too many elements '" + childDef.name + "': expected at most " + childDef.maxOccurs);
      }
      for(Iterator childIt = matchingChildren.iterator(); childIt.hasNext();)
      {
        XmlElement childElement = (XmlElement)childIt.next();
        // For a child with no text value and an editable type, a required child reports a missing
        // value. An optional one is rejected unless its type id is one of the two excluded here.
        if(childElement.formatValue(null) == null)
        {
          if(childDef.type != null && childDef.type.isEditable())
            if(childDef.minOccurs > 0)
            {
              throw new ExInvalidXpath(contextPath + "/" + childElement.qualifiedName, "missing value : expected " + childDef.describeType());
            } else
            if(childDef.type != null && childDef.type.getTypeId() != 13 && childDef.type.getTypeId() != 16)
            {
              throw new ExInvalidXpath(contextPath + "/" + childElement.qualifiedName, "has been supplied, but without a value: expected " + childDef.describeType());
            }
        } else
        if(!childDef.isValidValue(childElement.formatValue(null)))
        {
          throw new ExInvalidXpath(contextPath + "/" + childElement.qualifiedName, "invalid value '" + childElement.formatValue(null)
            + "': expected " + childDef.describeType() + ": found '" + childElement.formatValue(null) + "'");
        }
        // The value is replaced by its parsed form. The child is then validated as a root, so its
        // attributes are checked too, under a path that includes those attributes.
        childElement.value = childDef.parseValue(childElement.formatValue(null));
        childDef.validate(contextPath + "/" + childElement.getNameWithAttributes(), childElement, true, checkTotal);
      }

    }

    // Any element left unclaimed has no definition; only the first one is reported.
    if(children.size() > 0)
    {
      XmlElement unknownChild = (XmlElement)children.getFirst();
      throw new ExInvalidXpath(contextPath, "unexpected sub-element '" + unknownChild.name + "'");
    } else
    {
      return;
    }
  }

  /**
   * Removes from inCollection every node whose name matches ignoring case and returns those nodes
   * in order, or null if none matched or inCollection is null. For elements, each attribute
   * definition with a constant type must be present and valid on the element, so same-named child
   * definitions can be told apart by a constant attribute. Because matched nodes are removed, a
   * later definition cannot claim them again.
   */
  private static Collection collectMatching(String name, Collection attributeDefs, Collection inCollection)
  {
    if(inCollection == null)
      return null;
    Collection matches = null;
    Iterator it = inCollection.iterator();
    do
    {
      if(!it.hasNext())
        break;
      XmlNode node;
      if((node = (XmlNode)it.next()).getName().equalsIgnoreCase(name))
      {
        boolean valid = true;
        if(attributeDefs != null && (node instanceof XmlElement))
        {
          XmlElement matchedElement = (XmlElement)node;
          for(Iterator defIt = attributeDefs.iterator(); defIt.hasNext();)
          {
            AttributeDefinition attributeDef = (AttributeDefinition)defIt.next();
            if(attributeDef.type.isConstant())
            {
              KeyValueAttribute first = matchedElement.findAttribute(attributeDef.name);
              if(first == null)
                valid = false;
              else
              if(!attributeDef.isValidValue(first.getValue()))
                valid = false;
            }
          }

        }
        if(valid)
        {
          it.remove();
          if(matches == null)
            matches = new Vector();
          matches.add(node);
        }
      }
    } while(true);
    return matches;
  }

  /**
   * Flag spread through descendants by markVisited; while it is set, addChild skips its duplicate
   * check.
   */
  private boolean visited;
  /**
   * Child definitions in insertion order, which decides matchesDefinition pairing and which
   * definition claims an element first in validate.
   */
  private Vector childDefs;
  /**
   * Attribute definitions in insertion order, compared pairwise by sameName and matchesDefinition.
   */
  private Vector attributeDefs;
  /**
   * Starts true; when false, validate skips every check on children.
   */
  private boolean checkChildren;
}
