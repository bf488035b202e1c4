/*
 * Collects bytes written to it in a growing in-memory array and decodes them to text with a
 * settable charset, UTF-8 unless changed.
 */
package archive;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class ByteArrayCollector extends OutputStream
{

  public ByteArrayCollector()
  {
    buffer = new byte[32];
    count = 0;
    charset = "UTF-8";
  }

  /**
   * -1 means no size hint and starts at 32 bytes. The buffer still grows past initialSize on write.
   */
  public ByteArrayCollector(int initialSize)
  {
    if (initialSize == -1)
      buffer = new byte[32];
    else
      buffer = new byte[initialSize];

    count = 0;
    charset = "UTF-8";
  }
  
  public final void setCharset(String aNewCharset) {
    charset = aNewCharset;
  }

  /**
   * Returns the decoded text, or the exception's message if decoding fails, for example with an
   * unknown charset name.
   */
  public final String toString()
  {
    try
    {
      return getText();
    }
    catch (Throwable t)
    {
      return t.getLocalizedMessage();
    }
  }

  public final String getText() throws UnsupportedEncodingException
  {
    return new String(buffer, 0, count, charset);
  }

  public final void write(int b)
  {
    // When full the array grows by 32 bytes: a full 32-byte buffer becomes 64, and a zero-size
    // start grows to 32 on the first write.
    if (count == buffer.length)
    {
      final byte newBuf[] = new byte[buffer.length + 32];
      System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
      buffer = newBuf;
    }

    buffer[count++] = (byte)b;
  }

  private byte[] buffer;
  private int count;
  private String charset;
}
