package archive;

/**
 * A path step that selects an attribute of an element by name.
 */
public final class ElementStep extends XPathStep
{
  /**
   * The name is looked up as an attribute of the current element.
   */
  public ElementStep(String name)
  {
    super(name);
  }
}
