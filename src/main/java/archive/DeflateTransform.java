package archive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.Deflater;

public final class DeflateTransform extends Transform {
  private int level;

  /**
   * One pool per compression level, because a pooled deflater keeps the level it was built with.
   * Every access is guarded by the map's own lock.
   */
  private static Map<Integer, Stack<Deflater>> deflaters = new HashMap<Integer, Stack<Deflater>>();
  
  /**
   * Retrieve a deflater for the given compression level. If there is
   * not one currently available, then create one and return it.
   */
  private static Deflater acquireDeflater(int level) {
    Stack<Deflater> pool;
    synchronized (deflaters) {
      pool = deflaters.get(level);
      if (pool != null && !pool.isEmpty()) {
        return pool.pop();
      }
    }
    // This is created outside the lock, so a cache miss does not block other threads.
    return new Deflater(level);
  }

  /**
   * Reset the given deflater and return it to the pool.
   */
  private static void releaseDeflater(int level, Deflater deflater) {
    // The deflater is reset before it is pooled, so the next caller starts a fresh stream.
    deflater.reset();
    synchronized (deflaters) {
      Stack<Deflater> pool = deflaters.get(level);
      if (pool == null) {
        pool = new Stack<Deflater>();
        deflaters.put(level, pool);
      }
      pool.push(deflater);
    }
  }

  public DeflateTransform(ChunkListener next, int level) {
    super(next);
    this.level = level;
  }

  @Override
  protected final DataChunk doTransform(DataChunk block) {
    Deflater deflater = acquireDeflater(level);
    try {
      // Only getLength() bytes are fed in total, so the last chunk may be used only in part and
      // any later chunks are ignored.
      int remaining = block.getLength();
      List<byte[]> inputList = block.getChunks();
      int inputBuf = 0;
      List<byte[]> byteChunks = new LinkedList<byte[]>();
      int totalZipLen = 0;
      int outputBufIndex = 0;
      byte[] outputBuf = null;
      while (!deflater.finished()) {
        if (deflater.needsInput() && inputBuf < inputList.size()) {
          byte[] bytes = inputList.get(inputBuf++);

          int len = remaining;
          if (remaining > bytes.length) {
            len = bytes.length;
          }
          remaining -= len;

          deflater.setInput(bytes, 0, len);
          // finish() is called once the final input has been supplied; without it the deflater
          // never reports finished and the loop cannot end.
          if (remaining == 0) {
            deflater.finish();
          }
        }
        if (outputBuf == null || outputBufIndex == outputBuf.length) {
          // Output buffers are half the input length plus one (never empty, or a 1-byte block would
          // loop forever). For example, a 1000-byte block gets 501-byte buffers, and a new one is
          // appended whenever the last is full.
          outputBuf = new byte[block.getLength() / 2 + 1];
          outputBufIndex = 0;
          byteChunks.add(outputBuf);
        }
        int n = deflater.deflate(outputBuf, outputBufIndex, 
            outputBuf.length - outputBufIndex);
        totalZipLen += n;
        outputBufIndex += n;
      }
      DataChunk newBlock = block.copy();
      // The last buffer is usually only partly filled, so totalZipLen is the real compressed size.
      // 2 is the id DeflateTransformFactory.typeId() returns.
      newBlock.setChunks(2, byteChunks,
          totalZipLen);
      return newBlock;
    } finally {
      // The deflater goes back to the pool even when compression throws.
      releaseDeflater(level, deflater);
    }
  }
}
