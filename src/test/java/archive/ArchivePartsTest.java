package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The parts that the archive writers and readers are built of, on plain input.
 */
class ArchivePartsTest
{
  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void storedEntryEndsAtItsSize() throws Exception
  {
    CompressedInputStream in = new CompressedInputStream(new ByteArrayStream("abcdef"));
    in.resetTo(3);
    byte[] b = new byte[10];
    assertEquals(3, in.read(b, 0, b.length));
    assertEquals(-1, in.read(b, 0, b.length));
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void bundledBinaryRunsAndAllItsOutputIsRead() throws Exception
  {
    // the test class path bundles arc/platform/linux/print-lines
    IndexedName r = DeflateTransformFactory.runBundledBinary("print-lines", null);
    assertEquals(0, r.index);
    assertEquals(200000, r.name.length());
  }
}
