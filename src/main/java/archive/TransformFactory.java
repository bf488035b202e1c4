package archive;

/**
 * This is a factory for creating transform implementations.
 * It is used when reading and writing archives in a
 * pipeline of function blocks.
 *
 */
public interface TransformFactory {
  /**
   * The kind of identifier for a transform.
   */
  int typeId();
  /**
   * Create the type of transform that is appropriate for writing
   * archive data.
   * @param next The downstream block listener that the transform will write to.
   * @return The transform object to use to receive incoming data.
   */
  Transform createForward(ChunkListener next);

  /**
   * Create the type of transform that is required for reading archives.
   * @param next The recipient downstream of the transform that it will write to.
   * @return The transform actor that inverses the operation performed on writing.
   */
  Transform createInverse(ChunkListener next);
}
