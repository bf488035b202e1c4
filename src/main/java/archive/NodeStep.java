package archive;

/**
 * An xpath step that matches against an element by element name
 * ('*' matches any) and an optional predicate.
 */
public final class NodeStep extends XPathStep
{
  XPathFilter predicate;

  // Set true if this name string has a colon in it.
  private boolean namespaced;


  /**
   * Creates a new node step for the given name and predicate. The
   * predicate can be 'null'.
   */
  public NodeStep(String name, XPathFilter predicate)
  {
    super(name);
    this.predicate = predicate;
    detectNamespace(name);
  }

  private void detectNamespace(String name)
  {
    // Any colon makes matching use qualifiedName instead of the name field.
    int pos = name.indexOf(':');
    if (pos== -1)
      namespaced = false;
    else
      namespaced = true;
  }

  public final boolean matches(XmlElement e, int position)
  {
    if (!this.name.equals("*"))
    { 
      if (namespaced)
      {
        if (!e.qualifiedName.equals(this.name))
          return false;
      }
      else if (!e.name.equals(this.name))
        return false;
    }

    // The predicate gets the same sibling position, so index conditions see the child's place
    // among all children.
    if (predicate!=null)
    {
      if (!predicate.matches(e, position))
        return false;
    }
    
    return true;
  }
}
