package archive;

import java.util.Vector;

/**
 * Used to quickly pre-process the content of an element tag.
 * This object is used by a class to determine elements names
 * and their namespace.
 */
final class ElementTag
{
  String        prefix;
  String        name;
  private Object     attributes;

  /**
   * Creates a new tag for the given qualified 'name'; the 'prefix' is
   * the part before the colon, if any.
   */
  public ElementTag(String name, Object attributes)
  {
    int pos;
    // The prefix is the text before the first colon, e.g. "a:b:c" gives "a"; with no colon it is
    // null.
    this.prefix = (pos=name.indexOf(':'))==-1? null:name.substring(0, pos);
    // The name keeps the full qualified form, prefix included.
    this.name = name;
    // Either a String[] of key-value pairs or a Vector of KeyValueAttribute; declaresPrefix casts
    // to one of these.
    this.attributes = attributes;
  }

  /**
   * Returns 'true' if this tag declares the given prefix or
   * 'false' if the prefix is not declared by this tag.
   */
  public final boolean declaresPrefix(String prefix)
  {
    if (attributes==null)
      return false;
    if (attributes instanceof String[])
    {
      String[] atts = (String[])attributes;
      // Keys sit at even indices, values at the odd index after them.
      for (int i=0; i<atts.length; i+=2)
      {
        String att = atts[i];
        // Only an exact "xmlns:prefix" key matches; a plain default xmlns does not.
        if (att.startsWith("xmlns:") && att.equals("xmlns:"+prefix))
          return true;
      }
    }
    else
    {
      Vector atts = (Vector)attributes;
      for (int i=0; i<atts.size(); i++)
      {
        KeyValueAttribute att = (KeyValueAttribute)atts.get(i);
        String qualName = att.qualifiedName;
        if (qualName.startsWith("xmlns:") && qualName.equals("xmlns:"+prefix))
          return true;
      }
    }
    return false;
  }
}
