package archive;

/**
 * This represents a transform stage in an archive pipeline.
 * Each data block encountered is processed and then passed
 * on to the next listener.
 *
 */
public abstract class Transform implements ChunkListener {
  private ChunkListener next;

  protected Transform(ChunkListener next) {
    this.next = next;
  }

  /**
   * The transformed block, not the original, is passed downstream. Both steps run on the calling
   * thread, which in ThreadedPipeline is a worker.
   */
  public final void accept(DataChunk block) {
    block = doTransform(block);
    next.accept(block);
  }


  /**
   * This is implemented by the subclass to do what ever sort of
   * transform operation is required for the transform stage.
   */
  protected abstract DataChunk doTransform(DataChunk block);
}
