package archive;

/**
 * This is a factory implementation for transforms that pass
 * archive data chunks through unchanged.
 */
public class PassThroughFactory implements TransformFactory {
  PassThroughFactory() { }
  
  /**
   * This is the id TransformRegistry uses to find this factory.
   */
  public final int typeId() {
    return 1;
  }
  
  public final Transform createForward(ChunkListener next) {
    return new PassThroughTransform(next);
  }

  /**
   * Both directions are identical, since passing through is its own inverse.
   */
  public final Transform createInverse(ChunkListener next) {
    return new PassThroughTransform(next);
  }
}
