/*
 * Pairs an integer index with a name in two public mutable fields.
 */
package archive;

public final class IndexedName
{
  public int index;
  public String name;

  public IndexedName(int i, String n) {
    index = i;
    name = n;
  }
}
