/*
 * Compresses a whole input stream with DEFLATE into a pooled ByteBuffer and returns the result as
 * an in-memory ArchiveInput; buffers are reused through a shared stack guarded by the class lock.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

public final class DeflaterPool
{
  
  public static ArchiveInput deflate(InputStream inputStream) throws IOException
  {
    // Half of the bytes available right now serve as the starting size.
    final ByteBuffer buffer = obtainBuffer((int)(inputStream.available() * 0.5));
    try
    {
      final DeflaterOutputStream out = new DeflaterOutputStream(buffer);
      StreamUtils.copyAll(inputStream, out);
      // Closing finishes the compressed data before its bytes are taken.
      out.close();
      return new ByteArrayStream(buffer.getBytes());
    }
    finally
    {
      // The buffer can go back to the pool because ByteArrayStream keeps its own copy of the
      // bytes.
      recycleBuffer(buffer);
    }
  }

  private synchronized static ByteBuffer obtainBuffer(final int initialSize)
  {
    if (pool.isEmpty())
      return new ByteBuffer(initialSize);
    else
    {
      ByteBuffer buffer = (ByteBuffer)pool.pop();
      buffer.reset(initialSize);
      return buffer;
    }
  }

  private synchronized static void recycleBuffer(ByteBuffer buffer) {
    pool.push(buffer);
  }

  private static Stack pool = new Stack();
}
