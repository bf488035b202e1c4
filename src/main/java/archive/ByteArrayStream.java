/*
 * Serves a byte array, taken from a string or copied from a slice, as an ArchiveInput whose
 * position moves forward with each read until the end.
 */
package archive;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class ByteArrayStream extends ArchiveInput
{
  public ByteArrayStream(String str)
  {
    try
    {
      this.data = str.getBytes("UTF-8");
      this.position = 0;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  public ByteArrayStream(String str, String charset) throws UnsupportedEncodingException
  {
    this.data = str.getBytes(charset);
    this.position = 0;
  }

  public ByteArrayStream(byte[] data)
  {
    this(data, 0, data.length);
  }

  /**
   * Reads a copy of length bytes of data from offset.
   */
  public ByteArrayStream(byte[] data, int offset, int length)
  {
    this.data = Arrays.copyOfRange(data, offset, offset + length);
    this.position = 0;
  }

  /**
   * Copies the lesser of size and the bytes left, and returns -1 only when nothing is left and
   * size is positive. With 10 bytes at position 8, size 5 copies 2 and returns 2, then the next
   * call returns -1.
   */
  public final int read(byte data[], int offset, int size)
  {
    // bytes left to read
    int len = (this.data.length) - this.position;
    int copySize = size;
    if (size > len)
    {
      if (len == 0)
        return -1;
      copySize = len;
    }
    System.arraycopy(this.data, this.position, data, offset, copySize);
    this.position += copySize;

    return copySize;
  }

  public final int read()
  {
    // Masking to 0..255 keeps a byte such as 0xFF from reading as -1, the end-of-data value.
    if (position == this.data.length)
      return -1;
    else
      return data[position++] & 0xFF;
  }

  public final long remaining()
  {
    return this.data.length - position;
  }

  public final long length()
  {
    return this.data.length;
  }

  private byte[] data;
  private int position;
}
