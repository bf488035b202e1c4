/*
 * Computes the CRC-32 of everything left in a stream, feeding 512-byte reads into a fresh CRC32
 * until read returns -1; the stream is left open.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class CrcUtils extends CRC32
{
  public CrcUtils() {
  }

  public final static long computeCrc(final InputStream inputStream) throws IOException
  {
    final CRC32 crc = new CRC32();
    byte buffer[] = new byte[512];
    int numRead;
    while ((numRead = inputStream.read(buffer)) != -1)
      crc.update(buffer, 0, numRead);
    return crc.getValue();
  }
}
