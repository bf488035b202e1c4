package archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileBuffer extends ArchiveWriter2
{
  public FileBuffer(File file, int bufsize) throws IOException
  {
    this(file, bufsize, null);
  }

  private FileBuffer(File file, int bufsize, String password) throws IOException
  {
    this(new RandomAccessFile(file, "rw"), bufsize, null);
  }

  private FileBuffer(RandomAccessFile raf, int bufsize, String password) throws IOException
  {
    super(new RandomAccessOutput(raf), bufsize, password, true);

    file = raf;
    // Truncate so bytes from an earlier, longer file do not remain after the new content.
    raf.setLength(0);
  }

  public final void finish() throws IOException
  {
    super.finish();
    // Close only after super.finish(), which may still write through the file.
    file.close();
  }

  /**
   * True because output goes to a RandomAccessFile that seek() can reposition.
   */
  public final boolean supportsRandomAccess() {
    return true;
  }

  protected final void seek(long pos) throws IOException {
    file.seek(pos);
  }

  private RandomAccessFile file;
}
