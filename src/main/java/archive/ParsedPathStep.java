package archive;

/**
 * Parsed components of a single path step, used by selectOrCreate.
 */
final class ParsedPathStep
{
  public String  name          = null;
  public boolean hasNamespace  = false;
  public boolean hasPredicate  = false;
  /**
   * Set for child-value predicates; "." means the element's own value.
   */
  public String  childName     = null;
  public String  attrName      = null;
  public String  attrValue     = null;
  // 0-based position among the name matches; -1 when not given
  public int     index         = -1;
}
