package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple class for comparing two files.
 *
 */
public class FileComparator implements ProgressListener
{
  /**
   * The sink is only tested for null; onComplete sends nothing to it.
   */
  private ProgressListener sink;

  public final void onStart()
  {
  }

  public final void onProgress(int progress, long bytes)
  {
  }

  public final void onUpdate(int progress, long bytes)
  {
  }

  public final void onComplete(long bytesCompared)
  {
    if (sink!=null)
    {
    }
  }

  public final void onCancel()
  {
  }

  /**
   * Compares the contents of the two files given and returns the number
   * of bytes they have in common.
   *
   * @param file1 a file to compare.
   * @param file2 the other file to compare to 'file1'.
   * @return the number of bytes the files have in common, this will be the
   * length of the shortest file if one is a prefix of the other. Returns -1
   * if the files are exactly the same.
   * @throws IOException if there were errors reading either of the files.
   */
  public static long compareFiles(File file1, File file2)
    throws IOException
  {
    // Files are opened in nested try blocks, so file1 is still closed when opening file2 fails.
    InputStream in1 = new FileInputStream(file1);
    try
    {
      InputStream in2 = new FileInputStream(file2);
      try
      {
        // compareStreams ignores the limit, so Long.MAX_VALUE places no bound here.
        return compareStreams(in1, in2, Long.MAX_VALUE);
      }
      finally
      {
        in2.close();
      }
    }
    finally
    {
      in1.close();
    }
  }

  // Compares the contents of the two streams and returns the number of bytes
  // they have in common. Returns -1 if they are exactly the same. The
  // 'maximum' argument is not used.
  public static long compareStreams(InputStream in1, InputStream in2,
    long maximum)
    throws IOException
  {
    long samePrefixSize = 0;
    // Both streams are read in blocks of 512 bytes.
    byte[] buffer1 = new byte[1 << 9];
    byte[] buffer2 = new byte[buffer1.length];
    while (true)
    {
      // Never read past the largest representable position.
      int available = buffer1.length;
      // This cap only applies once the matched count is within 512 of Long.MAX_VALUE.
      if ((Long.MAX_VALUE - samePrefixSize) < available)
        available = (int)(Long.MAX_VALUE - samePrefixSize);

      int count1 = in1.readNBytes(buffer1, 0, available);
      int count2 = in2.readNBytes(buffer2, 0, available);

      // Compare the bytes that both streams delivered.
      int count = count1 < count2 ? count1 : count2;
      for (int i=0; i<count; i++)
      {
        if (buffer1[i] != buffer2[i])
          return samePrefixSize; // Buffers differ at 'samePrefixSize'.
        // On a mismatch this is the index of the first differing byte, e.g. "abc" against "abd"
        // returns 2.
        samePrefixSize++;
      }

      // Each block is read in full unless its stream ends, so this ends the comparison when one
      // stream ends before the other, e.g. "ab" against "abc" returns 2.
      if (count1!=count2) // The streams delivered different amounts.
        return samePrefixSize;

      // If count1==count2 == available then we are still in the middle of the streams.
      if (count1<available)
        return -1; // The streams did not differ.

      // Check for the largest reach of a(n absurdly large) long integer.
      if (samePrefixSize>=Long.MAX_VALUE)
        return -1;
    }
  }
}
