package archive;

/**
 * A path step that selects an attribute of an element by name.
 */
public final class AttributeStep extends XPathStep
{
  /**
   * The name is looked up as an attribute of the current element.
   */
  public AttributeStep(String name)
  {
    super(name);
  }
}
