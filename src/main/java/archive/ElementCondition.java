package archive;

/**
 * Selects elements by the value of a child element: 'name' is the child, 'value' the value to
 * compare with and 'operator' the comparison (1 equals, 2 not equals).
 */
public final class ElementCondition implements XPathFilter
{
  String name;
  int operator;
  Object value;

  public ElementCondition(String name, int operator, Object value)
  {
    this.name = name;
    this.operator = operator;
    this.value = value;
  }

  public final boolean matches(XmlElement element, int position)
  {
    if (element.children==null)
      return false;
    for (int i=0; i<element.children.size(); i++)
    {
      XmlElement child = element.children.get(i);
      if (!child.name.equals(name))
        continue;
      boolean equal = value.toString().equals(child.getValue());
      if (operator==1 ? equal : operator==2 && !equal)
        return true;
    }
    return false;
  }
}
