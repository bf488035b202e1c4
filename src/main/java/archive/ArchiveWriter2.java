package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a header on the first entry, then one record per entry, then index blocks of up to 10000
 * entry offsets. Each index block is linked from the previous tail pointer.
 */
public class ArchiveWriter2 extends ArchiveEntryWriter {
  private static final int blockSize = 10000;
  private long lastBlockPosition; // Position of last block pointer in archive; used for linked-list index
  private long entrySizePosition; // Position of the current entry's size field
  private long[] blockOffsets;
  private long entryPosition;
  private int blockCount;
  private boolean randomAccess;
  private int compressionLevel;
  private boolean headerWritten;
  private EntryOutputStream output;
  private long entrySize;
  private String archiveComment;

  public ArchiveWriter2(OutputStream stream, int compressionLevel,
                        String comment, boolean randomAccess)
          {
    try {
      // A non-positive compression level becomes 0, and that 0 is what the header records.
      if (compressionLevel <= 0) {
        compressionLevel = 0;
      }
      output = new EntryOutputStream(stream, compressionLevel);
      archiveComment = comment;
      this.compressionLevel = compressionLevel;
      entrySize = -1L;
      headerWritten = false;
      lastBlockPosition = -1L;
      blockOffsets = new long[blockSize];
      blockCount = 0;

      this.randomAccess = output.isRandomAccess();

      // Construction fails unless the output supports random access, so randomAccess is always
      // true afterwards.
      if (!this.randomAccess) {
        throw new Exception(
          "Random access archive requested, but output stream does not "
            + "support random access. Excpected LongOutputStream");
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  @Override
  public final void beginEntry(String type, String name, long size)
          {
    try {
      if (size == -1L && !this.supportsRandomAccess()) {
        throw new Exception(
          "Arcitecta Archive Format only supports entries of a known size. "
            + "Cannot add " + name);
      }
      // The header is written once, by the first beginEntry. Its tail pointer offset is kept so
      // the first index block can patch itself in.
      if (!headerWritten) {
        output.writeLong(132623518077183L);
        output.writeInt(2);
        SimpleDateFormat format = new SimpleDateFormat(
          "dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH);
        output.writeString(format.format(new Date()));

        if (archiveComment == null) {
          output.writeString("");
        } else {
          output.writeString(archiveComment);
        }

        output.writeInt(compressionLevel);
        lastBlockPosition = output.getOffset();
        output.writeLong(-1L); // tail pointer (-1 as it is the last
        // block).
        headerWritten = true;
      }

      // The entry's start offset is stored in the index when the entry closes.
      entryPosition = output.getOffset();

      output.writeLong(280379743338240L);
      output.writeString(name);
      output.writeString(type);
      output.writeBoolean(false);

      entrySize = size;

      // If we don't know the size, remember where it goes so it can be
      // patched once the entry is finished.
      if (size == -1L && this.supportsRandomAccess()) {
        entrySizePosition = output.getOffset();
      }
      output.writeLong(size);

      // An unknown size is treated as unbounded.
      long entryLength = size == -1L ? Long.MAX_VALUE : size;
      output.startEntry(entryLength);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public boolean supportsRandomAccess() {
    return randomAccess;
  }

  protected void seek(long offset) throws IOException {
    throw new IOException(
      "Cannot seek - not a random access archive.");
  }

  /**
   * Flushing first makes buffered bytes land before the position moves. The output's offset
   * counter is then aligned with the new position.
   */
  private void seekTo(long offset) throws IOException {
    output.flush();
    this.seek(offset);
    output.setOffset(offset);
  }

  @Override
  public final void close() {
    try {
      output.finishEntry();
      long checksum = output.getCrc();

      long bytesWritten = output.getEntryWritten();

      // A known size must match exactly; both too few and too many bytes throw.
      if (entrySize != -1L && entrySize != bytesWritten) {
        throw new Exception(
          "Insufficient data written for archive entry. Expected "
            + entrySize + " byte(s), " + bytesWritten
            + " byte(s) written");
      }
      if (entrySize == -1L) {
        // After the size field is patched, writing returns to the end so the trailer follows the
        // data.
        long endEntryPosition = output.getOffset();

        // Update the size now we know what it is - in the relevant record
        // position.
        this.seekTo(entrySizePosition);

        output.writeLong(bytesWritten);
        this.seekTo(endEntryPosition);
      }

      // Trailer: a fixed long, then the entry's CRC.
      output.writeLong(280379743338241L);
      output.writeLong(checksum);

      if (this.supportsRandomAccess()) {
        blockOffsets[blockCount++] = entryPosition;

        // Once 10000 offsets are collected, an index block is written and the counter restarts.
        if (blockCount >= blockSize) {
          this.writeBlockIndex();
          blockCount = 0;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Block layout: a fixed long, int 1, a -1 tail pointer, the count, the offsets, then a closing
   * fixed long. The previous tail pointer is patched to this block's start, so blocks form a chain
   * from the header. An empty batch writes nothing.
   */
  private void writeBlockIndex() throws IOException {
    if (blockCount == 0) {
      return;
    }
    // 0. Remember the end position
    long endPosition = output.getOffset();

    // 1. Update last block pointer to point to here:
    this.seekTo(lastBlockPosition);
    output.writeLong(endPosition);

    // 2. Add the block marker, block count and pointers.
    this.seekTo(endPosition);

    // Index token
    output.writeLong(280379743338242L);

    output.writeInt(1);

    // This block's tail pointer is the one the next block patches.
    lastBlockPosition = output.getOffset();

    // Tail marker set to last.
    output.writeLong(-1L);

    // Number of entries
    output.writeInt(blockCount);

    // The block positions.
    for (int i = 0; i < blockCount; i++) {
      output.writeLong(blockOffsets[i]);
    }

    output.writeLong(280379743338243L);
  }

  @Override
  public final OutputStream openStream() {
    return this.output;
  }

  @Override
  public void finish() throws IOException {
    // Writes the remaining partial block and then the -1 end marker, so it must come after the
    // last entry's close().
    this.writeBlockIndex();
    // Write end marker.
    this.output.writeLong(-1L);
    this.output.close();
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
