/*
 * Holds one namespace prefix and URI until the next element starts.
 */
package archive;

final class NamespaceMapping
{

  NamespaceMapping()
  {
  }

  public String prefix;
  public String uri;
}
