package archive;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * An <name>XPath</name>, or xml path search is done similar to the
 * HTML DOM. It provides single ( or in coordination multiple ) element
 * access to an XML model; this implementation is just a convenience
 * for data access.
 */
public final class XPathPattern
{
  /**
   * This stays null until the first addStep; the search methods need at least one step.
   */
  public Vector steps = null;

  // Create a new element find pattern, for sequence of steps.
  public XPathPattern()
  {
  }

  /**
   * Adds a path step given by the given <name>XPathStep</name>. The step
   * describes the type of match; be it an element name or attribute value etc.
   */
  public final void addStep(XPathStep step)
  {
    if (steps==null)
      steps = new Vector();
    steps.add(step);
  }

  /**
   * Finds the node selected by the steps from 'step' on, below the given
   * node. If 'create' is true missing nodes are created and the leaf gets
   * the given value, otherwise null is returned when nothing matches.
   */
  public XmlNode findOrCreate(XmlElement node, int step, boolean create, String leafValue)
  {
    // Past the last step there is nothing to select.
    if (step==steps.size())
      return null;
    Object o = steps.get(step);
    if (o instanceof NodeStep)
    {
      NodeStep nodeStep = (NodeStep)o;
      if (node.children!=null)
      {
        for (int i=0; i<node.children.size(); i++)
        {
          XmlElement child = node.children.get(i);
          // The position passed is the zero-based index among all children.
          if (nodeStep.matches(child, i))
          {
            if (step==steps.size()-1)
              return child;
            XmlNode nextNode = findOrCreate(child, step+1, create, leafValue);
            // The search is depth-first; the first matching child whose remaining path resolves
            // wins.
            if (nextNode!=null)
              return nextNode;
          }
        }
      }
      if (create)
      {
        // A new child is only added when no existing match resolves; it takes the step's name as
        // it stands.
        XmlElement child = new XmlElement(nodeStep.name);
        node.addChild(child);
        // The predicate's attributes and children are added so the new node matches this step on
        // later lookups.
        if (nodeStep.predicate!=null)
          createFromFilter(child, nodeStep.predicate);
        if (step==steps.size()-1)
        {
          // Only a newly created leaf gets the value; an existing match keeps its value.
          child.value = leafValue;
          return child;
        }
        else
          return findOrCreate(child, step+1, create, leafValue);
      }
      else
        return null;
    }
    else
    {
      // An attribute step ends the path, and any steps after it are ignored.
      AttributeStep attributeStep = (AttributeStep)o;
      KeyValueAttribute attrib = node.findAttribute(attributeStep.name);
      if (attrib==null)
      {
        if (create)
        {
          // The attribute gets the leaf value even if more steps follow.
          attrib = new KeyValueAttribute(attributeStep.name, leafValue);
          node.addAttribute(attrib);
        }
      }
      return attrib;
    }
  }

  private void createFromFilter(XmlElement node, XPathFilter filter)
  {
    try
    {
      if (filter instanceof AndFilter)
      {
        // The iteration goes through a read-only view, so the filter list cannot be changed by it.
        for (Iterator it = Collections.unmodifiableCollection(((AndFilter)filter).filters).iterator();
          it.hasNext();)
        {
          XPathFilter part = (XPathFilter)it.next();
          createFromFilter(node, part);
        }
      }
      else if (filter instanceof AttributeCondition)
      {
        String name = ((AttributeCondition)filter).name;
        // Only operator 1 (equals) gives a constant value to copy.
        if (((AttributeCondition)filter).operator!=1)
          throw new Exception("Can only create XPath elements with attributes that have constant values.");
        String value = ((AttributeCondition)filter).value.toString();
        KeyValueAttribute attrib = new KeyValueAttribute(name, value);
        node.addAttribute(attrib);
      }
      else if (filter instanceof ElementCondition)
      {
        String name = ((ElementCondition)filter).name;
        if (((ElementCondition)filter).operator!=1)
          throw new Exception("Can only create XPath elements with element that have constant values.");
        String value = ((ElementCondition)filter).value.toString();
        XmlElement child = new XmlElement(name, value);
        node.addChild(child);
      }
      else
      {
        throw new Exception(
          "Cannot auto create XPaths with expressions other than 'attr=value' or 'attr1=value and attr2=value'.");
      }
    }
    catch (Throwable t)
    {
      // Checked exceptions propagate unchanged, without wrapping.
      throw rethrow(t);
    }
  }

  // Throws the given throwable unchanged, even if it is a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // T is inferred as RuntimeException at the call site, so the compiler does not require a
    // throws clause; the return type lets callers write "throw rethrow(t)".
    throw (T)thrown;
  }


  // The workhorse of the XPath system. Iterates through all sub elements
  // of the given element, returning all matches, if any. The path
  // given is those steps that represent the last part of the search
  // that needs to be done.
  public Vector selectNodes(XmlElement node, int step)
  {
    // No matches gives null, not an empty vector.
    if (step==steps.size())
      return null;

    Object o = steps.get(step);
    if (o instanceof NodeStep)
    {
      NodeStep nodeStep = (NodeStep)o;
      Vector matches = null;

      if (node.children!=null)
      {
        for (int i=0; i<node.children.size(); i++)
        {
          XmlElement child = node.children.get(i);
          if (nodeStep.matches(child, i))
          {
            if (step==steps.size()-1)
            {
              if (matches==null)
                matches = new Vector();
              matches.add(child);
            }
            else
            {
              Vector nextMatches = selectNodes(child, step+1);
              if (nextMatches!=null)
              {
                // The first non-null result vector becomes the accumulator for later matches.
                if (matches==null)
                  matches = nextMatches;
                else
                  matches.addAll(nextMatches);
              }
            }
          }
        }
      }

      return matches;
    }
    else
    {
      AttributeStep attributeStep = (AttributeStep)o;
      KeyValueAttribute attrib = node.findAttribute(attributeStep.name);
      if (attrib==null)
        return null;
      // An attribute step yields a single-element vector, and any later steps are ignored.
      Vector matches = new Vector(1);
      matches.add(attrib);
      return matches;
    }
  }
}
