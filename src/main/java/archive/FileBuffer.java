/*
 * Writes archive output through ArchiveWriter2 straight into a file opened for reading and
 * writing, emptied at construction, and lets the writer seek within it.
 */
package archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileBuffer extends ArchiveWriter2
{
  public FileBuffer(File file, int compressionLevel) throws IOException
  {
    this(file, compressionLevel, null);
  }

  private FileBuffer(File file, int compressionLevel, String comment) throws IOException
  {
    this(new RandomAccessFile(file, "rw"), compressionLevel, null);
  }

  private FileBuffer(RandomAccessFile raf, int compressionLevel, String comment) throws IOException
  {
    super(new RandomAccessOutput(raf), compressionLevel, comment, true);

    file = raf;
    // Truncating drops earlier content, so the archive starts at offset 0.
    raf.setLength(0);
  }

  /**
   * The writer must finish its output before the shared file is closed.
   */
  public final void finish() throws IOException
  {
    super.finish();
    file.close();
  }

  public final boolean supportsRandomAccess() {
    return true;
  }

  protected final void seek(long pos) throws IOException {
    file.seek(pos);
  }

  private RandomAccessFile file;
}
