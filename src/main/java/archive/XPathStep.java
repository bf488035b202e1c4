package archive;

/**
 * A step of a compiled path, selecting nodes by name.
 */
public abstract class XPathStep
{
  String name;

  public XPathStep(String name)
  {
    this.name = name;
  }
}
