package archive;

/**
 * Implements elements selections based on the value of their attributes.
 * The attribute is given by 'name' ('*' for any attribute), the value to
 * compare with by 'value' and the comparison by 'operator' (1 equals,
 * 2 not equals).
 */
public final class AttributeCondition implements XPathFilter
{
  String name;
  int operator;
  Object value;

  public AttributeCondition(String name, int operator, Object value)
  {
    this.name = name;
    this.operator = operator;
    this.value = value;
  }

  public final boolean matches(XmlElement element, int position)
  {
    // With '*', one matching attribute is enough.
    if (name.equals("*"))
    {
      if (element.attributes==null)
        return false;
      for (int i=0; i<element.attributes.size(); i++)
      {
        KeyValueAttribute attrib = (KeyValueAttribute)element.attributes.get(i);
        if (matchesAttribute(attrib))
          return true;
      }
      return false;
    }
    else
    {
      KeyValueAttribute attrib = element.findAttribute(name);
      if (attrib==null)
        return false;
  
      return matchesAttribute(attrib);
    }
  }

  // Compares the given attribute and it's value to the value
  // of this object; the comparison operator provides the comparison.
  private boolean matchesAttribute(KeyValueAttribute attrib)
  {
    switch (operator)
    {
      case 1:
        // Both sides are compared as strings, so the Integer 5 matches "5".
        return attrib.getValue().equals(value.toString());
      case 2:
        // An attribute that does not exist never matches, even for not-equals.
        return !attrib.getValue().equals(value.toString());
    }

    // Any operator other than 1 or 2 never matches.
    return false;
  }
}
