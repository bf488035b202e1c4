package archive;

/**
 * A predicate of a path step; position is the element's zero-based index among its siblings.
 */
public interface XPathFilter
{
  boolean matches(XmlElement e, int position);
}
