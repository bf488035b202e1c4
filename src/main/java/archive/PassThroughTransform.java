/*
 * Hands each data chunk downstream unchanged; its shared factory supplies this transform for
 * writing and reading.
 */
package archive;

public final class PassThroughTransform extends Transform {
  public static final TransformFactory factory = new PassThroughFactory();

  protected PassThroughTransform(ChunkListener next) {
    super(next);
  }

  @Override
  protected final DataChunk doTransform(DataChunk block) {
    return block;
  }

}
