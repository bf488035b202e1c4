package arc.dtype;

/**
 * A hierarchical identifier of the form N.N.N, of any depth.
 */
public final class HierarchicalId
{
  public static boolean isValid(String value)
  {
    return value != null && value.matches("[0-9]+(\\.[0-9]+)*");
  }
}
