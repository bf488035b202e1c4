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
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void bundledBinaryRunsAndAllItsOutputIsRead() throws Exception
  {
    // the test class path bundles arc/platform/linux/print-lines
    IndexedName r = DeflateTransformFactory.runBundledBinary("print-lines", null);
    assertEquals(0, r.index);
    assertEquals(200000, r.name.length());
  }
}
