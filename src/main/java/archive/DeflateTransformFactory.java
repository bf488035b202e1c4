package archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a factory implementation used to create ZLIB transform
 * objects. The transform will use the given compression level for
 * all created transforms. 
 *
 */
public class DeflateTransformFactory implements TransformFactory {
  private int level;
  /**
   * Create a new factory for creating ZLIB transform objects using the
   * given compression level.
   */
  public DeflateTransformFactory(int level) {
    this.level = level;
  }
  
  /**
   * This id selects this factory in TransformRegistry. It is the value DeflateTransform passes to
   * setChunks.
   */
  public final int typeId() {
    return 2;
  }
  
  public final Transform createForward(ChunkListener next) {
    return new DeflateTransform(next, level);
  }

  public final Transform createInverse(ChunkListener next) {
    // Inflation needs no level, so the inverse ignores the stored one.
    return new InflateTransform(next);
  }
  
  /**
   * Copy a binary bundled on the class path for the current platform to a
   * temporary file, run it, and return its exit code together with the
   * contents of its standard output. Returns null if no binary with the
   * given name is bundled for the platform.
   */
  public static IndexedName runBundledBinary(String name, String[] commandLine) throws IOException, InterruptedException {
    // Windows gets its own folder and an .exe suffix. Other platforms use the lower-cased os.name
    // itself as the folder name.
    String platform = System.getProperty("os.name").toLowerCase();
    String resourcePath = "/arc/platform/";
    if (platform.startsWith("windows")) {
      resourcePath += "windows";
      name += ".exe";
    } else {
      resourcePath += platform;
    }
    int retval = 1;
    String output = null;

    InputStream in = DeflateTransformFactory.class.getResourceAsStream(resourcePath + "/" + name);
    if (in == null) {
      // This is the documented null return for a binary not bundled for this platform.
      return null;
    }
    try {
      // The binary must be a real file to run, so it is copied out of the class path first.
      File tmp = File.createTempFile("arc", ".exe");
      try {
        FileOutputStream out = new FileOutputStream(tmp);
        try {
          StreamUtils.copyAll(in, out);
          in.close();
          in = null;
        } finally {
          out.close();
        }
        tmp.setExecutable(true);

        try {
          ByteArrayCollector collector = new ByteArrayCollector(512);

          // Only the binary path is passed, so commandLine does not reach the process.
          Process process = java.lang.Runtime.getRuntime().exec(new String[] {tmp.getAbsolutePath() });
          BufferedInputStream pstdoutStream = new BufferedInputStream(process.getInputStream());
          try {
            StreamUtils.copyAll(pstdoutStream, collector);
          } finally {
            pstdoutStream.close();
          }
          // Standard output is read to its end first, so a child that fills the pipe is not left
          // blocked while this waits for it to exit.
          process.waitFor();
          retval = process.exitValue();
          output = collector.getText();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      } finally {
        // The temporary copy is deleted whether or not the run succeeded.
        tmp.delete();
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return new IndexedName(retval, output);
  }

  /**
   * This leaves level at 0, which Deflater treats as no compression.
   */
  public DeflateTransformFactory() {
  }
  
}
