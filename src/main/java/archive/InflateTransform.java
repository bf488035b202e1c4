package archive;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This is used to inflate a chunk of data. It is used by the
 * ThreadedPipeline to inflate zlib deflated data when reading.
 *
 */
public final class InflateTransform extends Transform {
  /**
   * One pool is shared by all instances; it is locked on itself.
   */
  private static Stack<Inflater> inflaterPool = new Stack<Inflater>();

  /**
   * Get an inflater from the inflater pool. If there is not
   * one in the pool, then create a new one and return it.
   */
  private static Inflater acquireInflater() {
    synchronized (inflaterPool) {
      if (!inflaterPool.isEmpty()) {
        return inflaterPool.pop();
      }
    }
    // This is created outside the lock, so a cache miss does not block other threads.
    return new Inflater();
  }

  /**
   * Reset the given inflater and return it to the pool.
   */
  private static void releaseInflater(Inflater inflater) {
    // The inflater is reset before pooling, so leftover stream state never leaks into the next
    // block.
    inflater.reset();
    synchronized (inflaterPool) {
      inflaterPool.push(inflater);
    }
  }

  public InflateTransform(ChunkListener next) {
    super(next);
  }

  @Override
  protected final DataChunk doTransform(DataChunk block) {
    Inflater inflater = acquireInflater();
    try {
      List<byte[]> chunks = block.getChunks();
      int nextChunk = 0;
      List<byte[]> results = new LinkedList<byte[]>();
      int remaining = block.getLength();
      int totalRead = 0;
      while (!inflater.finished()) {
        if (inflater.needsInput()) {
          if (remaining == 0) {
            // If the input runs out before the stream finishes, the loop stops and returns what
            // was inflated so far.
            break;
          }
          byte[] bytes = chunks.get(nextChunk++);

          int len = remaining;
          if (remaining > bytes.length) {
            len = bytes.length;
          }
          remaining -= len;
          inflater.setInput(bytes, 0, len);
        }
        // Each pass allocates a fresh buffer of half the input length. For example, 400 compressed
        // bytes give 200-byte buffers; one only partly filled is cut to the bytes it holds, so no
        // gap is left in the data.
        byte[] output = new byte[block.getLength() / 2];
        int count = inflater.inflate(output, 0, output.length);

        totalRead += count;
        results.add(count == output.length ? output : Arrays.copyOf(output, count));
      }
      DataChunk newBlock = block.copy();
      newBlock.setChunks(3, results, totalRead);
      return newBlock;
    } catch (DataFormatException e) {
      // The data error is rethrown unchanged, because doTransform declares no checked exceptions.
      throw sneakyThrow(e);
    } finally {
      releaseInflater(inflater);
    }
  }

  /**
   * Rethrow the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so this cast never fails and the checked throwable propagates
    // unwrapped. The return type lets callers write "throw".
    throw (T) thrown;
  }
}
