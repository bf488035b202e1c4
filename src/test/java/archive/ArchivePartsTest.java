/*
 * Unit tests on the byte-level pieces: ByteCodec offsets, the size limit of CompressedInputStream,
 * chunking and CRC in ChunkOutputStream and DataChunk, InflateTransform on input split over two
 * buffers, and reading all output of a bundled binary. All input but the binary is built in
 * memory.
 */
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
  void valuesReadBackAtTheOffsetTheyWereWrittenAt() throws Exception
  {
    byte[] b = new byte[3];
    ByteCodec.writeBoolean(b, 0, true);
    // The short goes right after the one-byte boolean; reading both back at the same offsets shows
    // neither overwrote the other.
    ByteCodec.writeShort(b, 1, (short) 0x1234);
    assertTrue(ByteCodec.readBoolean(b, 0));
    assertEquals(0x1234, ByteCodec.readShort(b, 1));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // EntryOutputStream must encode a boolean as ByteCodec reads it.
    new EntryOutputStream(out, 0).writeBoolean(true);
    assertTrue(ByteCodec.readBoolean(out.toByteArray(), 0));
  }

  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void storedEntryEndsAtItsSize() throws Exception
  {
    CompressedInputStream in = new CompressedInputStream(new ByteArrayStream("abcdef"));
    // resetTo(3) limits the entry to three of the six bytes: the first read gets abc, the next -1;
    // the timeout catches a read that never ends.
    in.resetTo(3);
    byte[] b = new byte[10];
    assertEquals(3, in.read(b, 0, b.length));
    assertEquals(-1, in.read(b, 0, b.length));
  }

  @Test
  void entryChunksHoldTheirDataAndItsCrc() throws Exception
  {
    // bytes buffered by write, then a stream copied in
    List<DataChunk> chunks = new ArrayList<>();
    // Entry size 6 and chunk size 4; the chunks that hold data must join to abcdef, whether bytes
    // came from write or readFrom.
    ChunkOutputStream out = new ChunkOutputStream(new EntryHeader(1, null, "x", 6), 4);
    out.setSink(chunks::add);
    out.write("ab".getBytes());
    out.readFrom(new ByteArrayInputStream("cdef".getBytes()));
    out.close();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (DataChunk c : chunks)
      if (c.hasChunks())
        c.writeTo(all);
    assertEquals("abcdef", all.toString());

    // the CRC of a chunk whose data was replaced
    DataChunk d = chunks.get(0);
    // A CRC is computed before writeChunk replaces the data, so the later result must come from cd
    // and not from the earlier value.
    d.computeCrc(new CRC32());
    d.writeChunk(1, "cd".getBytes(), 0, 2);
    CRC32 crc = new CRC32();
    crc.update("cd".getBytes());
    assertEquals(crc.getValue(), d.computeCrc(new CRC32()));
  }

  @Test
  void blockDeflatedInTwoBuffersInflatesWhole() throws Exception
  {
    byte[] data = new byte[10000];
    new Random(1).nextBytes(data);
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    // Random bytes hardly compress, so the buffer is larger than the input.
    byte[] z = new byte[data.length + 100];
    int n = deflater.deflate(z);
    DataChunk block = new DataChunk(new EntryHeader(1, null, "x", data.length), 0);
    // The n deflated bytes are split at n/2 into two buffers; the inflater must carry its state
    // across them and pass one whole result chunk on.
    block.setChunks(2, Arrays.asList(Arrays.copyOf(z, n / 2), Arrays.copyOfRange(z, n / 2, n)), n);
    DataChunk[] result = new DataChunk[1];
    new InflateTransform(c -> result[0] = c).accept(block);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    result[0].writeTo(out);
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void bundledBinaryRunsAndAllItsOutputIsRead() throws Exception
  {
    // the test class path bundles arc/platform/linux/print-lines
    IndexedName r = DeflateTransformFactory.runBundledBinary("print-lines", null);
    // The test expects index 0 and a name of 200000 characters, i.e. no output lost.
    assertEquals(0, r.index);
    assertEquals(200000, r.name.length());
  }
}
