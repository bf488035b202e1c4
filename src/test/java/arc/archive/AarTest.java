/*
 * Runs the aar archiver as a separate program: one test creates, lists, verifies and extracts a
 * generated tree at levels 0 and 9 and compares it byte for byte, one flips a byte and expects
 * verification to fail, one checks refused levels plus help and version. The public static helpers
 * launch a JVM, build the input tree and compare two trees.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AarTest
{
  /**
   * Runs a program in its own JVM, as a user does; returns the exit code, then the output. JVM
   * options may come before the class name, separated by spaces.
   */
  public static String[] run(String mainClass, String... args) throws Exception
  {
    // A test runner may load the classes through its own class loader rather than the class path.
    String cp = System.getProperty("java.class.path");
    // When the loader is a URLClassLoader its URLs are added, so the child JVM finds the same
    // classes; otherwise java.class.path alone is passed.
    if (AarTest.class.getClassLoader() instanceof URLClassLoader)
      for (URL u : ((URLClassLoader) AarTest.class.getClassLoader()).getURLs())
        cp += File.pathSeparator + new File(u.toURI()).getPath();
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED", "-cp", cp));
    // Splitting on spaces lets a caller pass "-Dx=1 arc.archive.aar", so options land before the
    // class name and go to the JVM, not the program.
    cmd.addAll(Arrays.asList(mainClass.split(" ")));
    cmd.addAll(Arrays.asList(args));
    // stderr is merged into stdout, and the output is read fully before waitFor, so the child
    // never blocks on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[] { String.valueOf(p.waitFor()), out };
  }

  /** Nested folders, an empty file, a binary file and some text files. */
  public static File makeTree(File dir) throws Exception
  {
    File src = new File(dir, "src");
    new File(src, "sub/deeper").mkdirs();
    Files.write(new File(src, "empty").toPath(), new byte[0]);
    byte[] bin = new byte[300000];
    new Random(1).nextBytes(bin);
    Files.write(new File(src, "sub/deeper/bin.dat").toPath(), bin);
    // Even i go to the top folder and odd i under sub, each "text i" plus i*100 newlines; with
    // empty and bin.dat that makes the 7 files the list test expects.
    for (int i = 0; i < 5; i++)
      Files.writeString(new File(src, i % 2 == 0 ? "t" + i + ".txt" : "sub/t" + i + ".txt").toPath(), "text " + i + "\n".repeat(i * 100));
    return src;
  }

  public static void assertSameTree(File expected, File actual) throws Exception
  {
    List<Path> files = files(expected);
    // The sorted relative paths must match before contents are compared; Files.mismatch returns -1
    // only for identical files.
    assertEquals(files, files(actual));
    for (Path p : files)
      assertEquals(-1L, Files.mismatch(expected.toPath().resolve(p), actual.toPath().resolve(p)), p.toString());
  }

  public static List<Path> files(File dir) throws Exception
  {
    try (Stream<Path> s = Files.walk(dir.toPath()))
    {
      return s.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p)).sorted().collect(Collectors.toList());
    }
  }

  @Test
  void createListVerifyExtractAtLevels0And9(@TempDir File dir) throws Exception
  {
    File src = makeTree(dir);
    for (String level : new String[] { "0", "9" })
    {
      File aar = new File(dir, "x" + level + ".aar");
      String[] r = run("arc.archive.aar", "-create", "-level", level, "-v", aar.getPath(), src.getPath());
      assertEquals("0", r[0], r[1]);

      r = run("arc.archive.aar", "-list", aar.getPath());
      assertEquals("0", r[0], r[1]);
      assertTrue(r[1].contains("Compression: " + (level.equals("0") ? "none" : "level 9")), r[1]);
      assertTrue(r[1].contains("sub/deeper/bin.dat") && r[1].contains("7 file(s)"), r[1]);

      assertEquals("0", run("arc.archive.aar", "-verify", aar.getPath())[0]);

      File out = new File(dir, "out" + level);
      out.mkdirs();
      r = run("arc.archive.aar", "-extract", aar.getPath(), out.getPath());
      assertEquals("0", r[0], r[1]);
      assertSameTree(src, out);
    }
  }

  @Test
  void corruptedArchiveFailsVerify(@TempDir File dir) throws Exception
  {
    File aar = new File(dir, "x.aar");
    assertEquals("0", run("arc.archive.aar", "-create", "-level", "0", aar.getPath(), makeTree(dir).getPath())[0]);
    try (RandomAccessFile f = new RandomAccessFile(aar, "rw"))
    {
      // The middle of the archive lies in the data of the binary file.
      f.seek(f.length() / 2);
      int b = f.read();
      f.seek(f.length() / 2);
      // XOR with 0xFF flips every bit, so the written byte differs from the one read whatever its
      // value.
      f.write(b ^ 0xFF);
    }
    String[] r = run("arc.archive.aar", "-verify", aar.getPath());
    assertEquals("1", r[0]);
    assertTrue(r[1].contains("invalid CRC"), r[1]);
  }

  @Test
  void badLevelIsRefusedAndHelpAndVersionPrint(@TempDir File dir) throws Exception
  {
    File aar = new File(dir, "x.aar");
    // Too high, negative and non-numeric; the check after the loop ensures none of them left an
    // archive behind.
    for (String level : new String[] { "10", "-1", "x" })
    {
      String[] r = run("arc.archive.aar", "-create", "-level", level, aar.getPath(), dir.getPath());
      assertEquals("1", r[0]);
      assertTrue(r[1].contains("Invalid level"), r[1]);
    }
    assertFalse(aar.exists());

    String[] r = run("arc.archive.aar", "-help");
    assertEquals("0", r[0]);
    assertTrue(r[1].contains("Usage:") && r[1].contains("-create"), r[1]);
    r = run("arc.archive.aar", "-version");
    assertEquals("0", r[0]);
    assertFalse(r[1].isBlank());
  }
}
