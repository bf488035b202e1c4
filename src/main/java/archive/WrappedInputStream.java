/*
 * Adapts a plain InputStream to ArchiveInput, passing reads through while counting bytes
 * delivered, and closes the source on close.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

// wraps a plain InputStream as an ArchiveInput
public final class WrappedInputStream extends ArchiveInput
{
  public WrappedInputStream(InputStream _src) {
    source = _src;
    closeSource = true;
    // -1 means nothing read yet; totalCount returns -1 until the first byte arrives, then the
    // running total.
    bytesRead = -1;
  }

  public final int read(byte buffer[], int offset, int count) throws IOException
  {
    final int numRead = source.read(buffer, offset, count);

    if (numRead == -1)
      return -1;

    if (bytesRead == -1)
      bytesRead = numRead;
    else
      bytesRead += numRead;

    return numRead;
  }

  public final int read() throws IOException
  {
    final int numRead = source.read();

    if (numRead != -1)
      if (bytesRead == -1)
        bytesRead = 1;
      else
        bytesRead++;

    return numRead;
  }

  /**
   * -1 means unknown length, so StreamUtils.copyRemaining copies until end of input.
   */
  public final long remaining() {
    return -1;
  }

  public final long totalCount() {
    return bytesRead;
  }

  public final int available() throws IOException {
    return source.available();
  }
  
  public final void close() throws IOException
  {
    if (closeSource)
      source.close();
  }

  private InputStream source;
  private long bytesRead;
  private boolean closeSource;
}
