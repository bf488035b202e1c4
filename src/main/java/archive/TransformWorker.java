/*
 * Runs transforms for a ThreadedPipeline on one reusable thread: work arrives through the
 * constructor or offer, run applies it, frees the pipeline's slot and then clears it, so the
 * worker can take more.
 */
package archive;

public final class TransformWorker implements Runnable {
  private Transform transform;
  private DataChunk block;
  private boolean finished;
  private ThreadedPipeline pipeline;

  protected TransformWorker(ThreadedPipeline pipeline, Transform transform, DataChunk block) {
    this.pipeline = pipeline;
    this.transform = transform;
    this.block = block;
    this.finished = false;
  }

  /**
   * A set transform means the worker is busy, so offer refuses and the pipeline tries the next
   * worker.
   */
  public final synchronized boolean offer(Transform transform, DataChunk block) {
    if (this.transform != null) {
      return false;
    }
    this.transform = transform;
    this.block = block;
    this.notifyAll();
    return true;
  }

  /**
   * Returns null only after finish with no pending work, which ends run.
   */
  private synchronized Transform take() {
    while (transform == null) {
      if (finished) {
        this.notifyAll();
        return null;
      }
      try {
        wait();
      } catch (Throwable t) { }
    }
    return transform;
  }

  private synchronized void clearTransform() {
    transform = null;
    notifyAll();
  }

  public final void run() {
    for (Transform transform = take();
      transform != null;
      transform = take())
    {
      try {
        transform.accept(block);
        pipeline.releaseSlot();
      } catch (Throwable t) {
        // A stored failure is rethrown by the pipeline's next accept.
        pipeline.failure = t;
        pipeline.releaseSlot();
      } finally {
        clearTransform();
      }
    }
  }

  public final synchronized void awaitIdle() {
    while (transform != null) {
      try {
        wait();
      } catch (Throwable t) { }
    }
  }

  public final synchronized void finish() {
    this.finished = true;
    this.notifyAll();
  }
}
