package archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a block pipe object that is used to create a threaded transform
 * pipeline. For each block of data, if a transform is required, that job
 * is dispatched to a worker thread. For each block passed along to the
 * pipeline, an attempt is made to execute the block on an existing thread
 * that is idle. If there are no idle threads then a new thread is created.
 * If the max number of active jobs has been reached then the call blocks
 * until one becomes available.
 *
 */
public class ThreadedPipeline implements ChunkListener {
  /**
   * This maps a mime-type to a factory that can create a transform
   * for that type.
   */
  private Map typeFactories;
  public TransformFactory defaultFactory;
  public ChunkListener sink;
  public List workers = null;
  public int activeCount = 0;
  private int maxWorkers;
  private Object lock;
  volatile Throwable failure;
  private boolean useRegistry;

  public ThreadedPipeline(boolean useRegistry) {
    this.typeFactories = new HashMap();
    this.defaultFactory = null;
    this.sink = null;
    this.workers = null;
    this.activeCount = 0;
    this.lock = new Object();
    // The worker cap is the processor count, limited to 8.
    int max = Runtime.getRuntime().availableProcessors();
    if (max > 8) {
      max = 8;
    }
    this.maxWorkers = max;
    failure = null;
    this.useRegistry = useRegistry;
  }

  /**
   * Set the max number of workers that are allowed to be used
   * by the pipeline.
   */
  public final synchronized void setMaxWorkers(int max) {
    this.maxWorkers = max;
  }

  /**
   * Synchronized, so blocks are dispatched one at a time.
   */
  public final synchronized void accept(DataChunk chunk) {
    if (failure != null) {
      // A failure recorded by any worker surfaces on the next call here.
      throw sneakyThrow(failure);
    }
    // Blocks without chunk data skip the workers and go straight to the sink.
    if (!chunk.hasChunks()) {
      sink.accept(chunk);
      return;
    }

    Transform transform;
    if (useRegistry) {
      // In registry mode the block's mode picks an inverse (read) transform. Otherwise the mime
      // type picks a forward (write) transform.
      transform = TransformRegistry.create(chunk.getMode(), sink);
    } else {
      // Find a transform for this block's payload type
      MimeType type = chunk.getHeader().getMimeType();
      transform = findTransform(type);
      if (transform == null && defaultFactory != null) {
        transform = defaultFactory.createForward(sink);
      }
    }
    // With no transform found, the block passes through unchanged on the calling thread.
    if (transform == null) {
      sink.accept(chunk);
      return;
    }
    // Dispatch a threaded worker job
    waitForSlot();
    if (workers == null) {
      workers = new ArrayList();
    }
    Iterator i = workers.iterator();
    while (i.hasNext()) {
      TransformWorker worker = (TransformWorker) i.next();
      // An idle worker is reused first. offer refuses a worker that still holds a job.
      if (worker.offer(transform, chunk)) {
        return;
      }
    }
    // A new thread is started only when every existing worker is busy.
    TransformWorker worker = new TransformWorker(this, transform, chunk);
    workers.add(worker);
    Thread thread = new Thread(worker, "Transform");
    // An idle worker waits for work forever, so it must not keep the program running.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Get a transform for the given mime-type. If there is no
   * transform associated directly with the mime-type then try
   * its parent if there is one. If still nothing is found then
   * return null.
   */
  private Transform findTransform(MimeType type) {
    if (type == null) {
      return null;
    }
    TransformFactory factory = (TransformFactory) typeFactories.get(type);
    if (factory == null) {
      try {
        // The mime type's parent chain is walked. An exception from getParent counts as no
        // transform.
        type = type.getParent();
        if (type == null) {
          return null;
        }
        return findTransform(type);
      } catch (Throwable t) {
        return null;
      }
    }
    return factory.createForward(sink);
  }

  private void waitForSlot() {
    synchronized (lock) {
      while (activeCount >= maxWorkers) {
        try {
          // Interrupts are swallowed, so this keeps waiting until a slot frees up.
          lock.wait();
        } catch (Throwable t) { }
      }
      ++activeCount;
    }
  }

  void releaseSlot() {
    synchronized (lock) {
      --activeCount;
      // notifyAll wakes every caller blocked in waitForSlot so one can take the freed slot.
      lock.notifyAll();
    }
  }

  private ThreadedPipeline() {

  }

  /**
   * Rethrow the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
