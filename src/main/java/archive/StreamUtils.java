/*
 * Copies bytes between streams through one shared routine, with callers choosing a fixed count,
 * the source's remaining count, or read-until-end (-1). Copy buffers come from per-size pools
 * under the class lock and go back after each copy. copyToFile deletes the target file if copying
 * fails.
 */
package archive;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public final class StreamUtils
{

  public static void copy(InputStream inputStream, OutputStream outputStream,
          long count) throws IOException {
    copyStream(inputStream, outputStream, count);
  }

  public static void copyRemaining(ArchiveInput inputSource, OutputStream outputStream) throws IOException
  {
    copyStream(inputSource, outputStream, inputSource.remaining());
  }

  public static void copyAll(InputStream inputStream, OutputStream outputStream) throws IOException
  {
    copyStream(inputStream, outputStream, -1);
  }

  public static void copyFromSource(ArchiveInput inputSource, OutputStream outputStream,
          long count) throws IOException {
    copyStream(inputSource, outputStream, count);
  }

  public static void copyToFile(ArchiveInput inputSource, File outFile) throws IOException
  {
    // A WrappedInputStream reports -1 here, which sends the copy down the read-until-end path.
    final long count = inputSource.remaining();
    OutputStream out = new FileOutputStream(outFile);

    try
    {
      copyStream(inputSource, out, count);
    }
    catch (Throwable t)
    {
      // drop the partly written file
      out.close();
      // Nulling the stream keeps the finally block from closing it a second time.
      out = null;
      outFile.delete();
      throw t;
    }
    finally
    {
      if (out != null)
        out.close();
    }
  }

  private static void copyStream(final InputStream inputStream,
          final OutputStream outputStream, long count) throws IOException
  {
    if (count == 0)
      return;

    // Chunk-aware streams copy themselves and ignore count.
    if (inputStream instanceof ChunkConsumer)
    {
      final ChunkConsumer consumer = (ChunkConsumer)inputStream;
      consumer.writeTo(outputStream);
      return;
    }

    if (outputStream instanceof ChunkWriter2)
    {
      final ChunkWriter2 writer = (ChunkWriter2)outputStream;
      writer.readFrom(inputStream);
      return;
    }

    // use 512 bytes as buffer size hint if no stream size is given
    boolean needKnownCount = count != -1;
    if (!needKnownCount)
      count = 512;

    // A count of -1 becomes the hint 512, which draws a 1024-byte buffer.
    byte[] buffer = acquireBuffer(count);
    try
    {
      if (needKnownCount)
      {
        while (count > 0)
        {
          long need = count > buffer.length ? buffer.length : count;

          // Each chunk must arrive in full: a read of 0 or -1 before that throws EOFException.
          for (int i = (int)need;;)
          {
            int insize = inputStream.read(buffer, 0, i);
            if (insize > 0)
            {
              outputStream.write(buffer, 0, insize);
              i -= insize;
            }
            else
              throw new EOFException();

            if (i <= 0)
              break;
          }

          count -= need;
        }
      }
      else
      {
        long read = 0L;
        for (;;)
        {
          // read minus lastRead counts bytes taken in the current fill of the buffer; a full
          // buffer starts a new round.
          long lastRead = read;
          for (int i = buffer.length; i > 0;)
          {
            int numread = inputStream.read(buffer, 0, i);
            if (numread > 0)
            {
              outputStream.write(buffer, 0, numread);
              i -= numread;
              read += numread;
              continue;
            }

            // nothing more to read: stop, unless this round read nothing at all
            if (inputStream.available() == 0)
              return;

            // A short read with bytes still reported available ends the copy if this round got
            // data, and throws EOFException if it got none.
            if (read != lastRead)
              return;

            throw new EOFException();
          }
        }
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      releaseBuffer(buffer);
    }
  }

  /**
   * Sizes run from largest to smallest: a count of 20,000 stops at 16384, 200,000 at 131072, and
   * anything under 1024 runs off the end and falls back to 1024.
   */
  private synchronized static byte[] acquireBuffer(final long count)
  {
    // pick the largest pool size not above count, else the smallest one
    int sizeIndex = 0;
    for (; sizeIndex < bufferSizes.length; sizeIndex++)
    {
      if (count < bufferSizes[sizeIndex])
        continue;
      else
        break;
    }

    if (sizeIndex == bufferSizes.length)
      --sizeIndex;

    // grab buffer of exact size specified in pools
    final int bufSize = bufferSizes[sizeIndex];
    List pool = bufferPools[sizeIndex];

    // create new pool if not already
    if (pool == null)
      bufferPools[sizeIndex] = pool = new LinkedList<>();
    // fill with one buffer of exact buffer size if empty
    if (pool.size() == 0)
      pool.add(new byte[bufSize]);

    // Buffers are created only on demand, one at a time, so a pool otherwise holds only returned
    // buffers.
    return (byte[])pool.remove(0);
  }

  /**
   * Every buffer passed here came from acquireBuffer, so its length matches one pool size and that
   * pool already exists.
   */
  private synchronized static void releaseBuffer(final byte[] buffer)
  {
    int sizeIndex = 0;
    // find the correct pool type
    for (; sizeIndex < bufferSizes.length && buffer.length != bufferSizes[sizeIndex]; sizeIndex++);
    final List bufPool = bufferPools[sizeIndex];
    bufPool.add(buffer);
  }

  // bufferPools <-> buffer types; sync to bufferSizes below.
  private static List[] bufferPools = new List[]
  {
    null, null, null, null
  };

  /**
   * Descending order is what acquireBuffer's search relies on to find the largest size not above
   * the count.
   */
  private static int[] bufferSizes = new int[]
  {
    131072, 65536, 16384, 1024
  }; // buffer size for each pool
}
