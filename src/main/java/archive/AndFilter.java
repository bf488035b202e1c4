package archive;

import java.util.List;

/**
 * Implements an 'and' boolean operator, that applies to two
 * child filter objects (and possibly more).
 */
public final class AndFilter implements XPathFilter
{
  List filters;

  public AndFilter(List filters)
  {
    this.filters = filters;
  }

  /**
   * An empty list matches every element; evaluation stops at the first filter that fails.
   */
  public final boolean matches(XmlElement element, int index)
  {
    for (int i=0; i<filters.size(); i++)
    {
      XPathFilter filter = (XPathFilter)filters.get(i);
      if (!filter.matches(element, index))
        return false;
    }
    return true;
  }
}
