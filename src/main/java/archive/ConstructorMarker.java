package archive;

/**
 * Package-private helper class; an instance is used to locate resources on the class path.
 */
final class ConstructorMarker
{
  /**
   * The byte argument is ignored.
   */
  private ConstructorMarker(byte sentinelValue)
  {
  }
  
  /**
   * Instances hold no state. BuildInfo uses one only to reach a Class for getResource.
   */
  ConstructorMarker()
  {
    this((byte) 0);
  }
}
