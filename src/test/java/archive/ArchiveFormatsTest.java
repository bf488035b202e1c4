/*
 * Makes one source tree in a class-wide temp folder, packs it with zip and jar streams, the
 * external tar command and the archive writers, and unpacks each archive through DirectorySink
 * into a folder of its own, which must match the source tree. Archive formats are registered
 * before any test unpacks. Further tests cover a truncated zip, the tar reader's entry counting
 * and seeking, the v3 reader's listing after partial reads, and the charset it takes from its
 * header.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arc.archive.AarTest;
import arc.archive.ArchiveRegistry;
import arc.mf.aterm.aterm;

/**
 * Each registered format's reader, through ArchiveRegistry and DirectorySink (as a decompressed
 * service output is unpacked), on an archive made by a standard tool.
 */
class ArchiveFormatsTest
{
  @TempDir
  static File dir;
  static File src;

  @BeforeAll
  static void setUp() throws Exception
  {
    aterm.registerArchives();
    src = AarTest.makeTree(dir);
  }

  static void unpack(File archive, String mimeType) throws Exception
  {
    // The folder name joins the archive name and the MIME type with '/' made '_', e.g.
    // x.aar.application_arc-archive, so the same archive unpacked as two types gets two folders.
    File out = new File(dir, archive.getName() + "." + mimeType.replace('/', '_'));
    out.mkdirs();
    FileAttachment in = new FileAttachment(archive);
    try
    {
      // readInto must report success; the result is then compared with src below.
      assertTrue(new DirectorySink(out, false, false).readInto(in, mimeType));
    }
    finally
    {
      // Closed in finally so the file is released even when reading throws.
      in.close();
    }
    AarTest.assertSameTree(src, out);
  }

  static void zip(ZipOutputStream zip) throws Exception
  {
    // Entry names are paths relative to src, as AarTest.files gives them.
    for (Path p : AarTest.files(src))
    {
      zip.putNextEntry(new ZipEntry(p.toString()));
      zip.write(Files.readAllBytes(src.toPath().resolve(p)));
      zip.closeEntry();
    }
    // Closing the stream finishes the zip; callers hand over an open stream and must not close it
    // again.
    zip.close();
  }

  static void tar(String name, String flags) throws Exception
  {
    // tar archives "." after -C src, so entry names are relative to src; inheritIO shows tar's
    // messages in the test output.
    Process p = new ProcessBuilder("tar", flags, new File(dir, name).getPath(), "-C", src.getPath(), ".").inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  /** Writes every file of the source tree, under its relative name. */
  static void writeEntries(File src, ArchiveEntryWriter writer) throws Exception
  {
    // Each file is opened, written under its relative path and closed before the next; finish runs
    // once after all entries.
    for (Path p : AarTest.files(src))
    {
      FileAttachment a = new FileAttachment(src.toPath().resolve(p).toFile());
      writer.writeEntry(null, p.toString(), a);
      a.close();
    }
    writer.finish();
  }

  @Test
  void zip() throws Exception
  {
    File f = new File(dir, "x.zip");
    zip(new ZipOutputStream(new FileOutputStream(f)));
    unpack(f, "application/zip");
  }

  @Test
  void jar() throws Exception
  {
    File f = new File(dir, "x.jar");
    zip(new JarOutputStream(new FileOutputStream(f), new Manifest()));
    unpack(f, "application/java-archive");
  }

  @Test
  void tar() throws Exception
  {
    tar("x.tar", "-cf");
    unpack(new File(dir, "x.tar"), "application/x-tar");
  }

  @Test
  void tarGz() throws Exception
  {
    tar("x.tar.gz", "-czf");
    unpack(new File(dir, "x.tar.gz"), "application/x-gtar");
  }

  @Test
  void aar() throws Exception
  {
    File f = new File(dir, "x.aar");
    writeEntries(src, new FileBuffer(f, 6));
    unpack(f, "application/arc-archive");
    // The v3 format reads a v2 archive through the same reader.
    unpack(f, "application/arc-archive-v3");
  }

  @Test
  void truncatedArchiveFailsAndLeavesNoPartFile() throws Exception
  {
    File f = new File(dir, "cut.zip");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
    zip.putNextEntry(new ZipEntry("bin.dat"));
    zip.write(Files.readAllBytes(new File(src, "sub/deeper/bin.dat").toPath()));
    zip.close();
    // Arrays.copyOf keeps the first 150000 bytes, padding with zeros if the file is shorter, so
    // the reader meets an incomplete archive.
    Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), 150000));
    File out = new File(dir, "cut");
    out.mkdirs();
    FileAttachment in = new FileAttachment(f);
    try
    {
      assertThrows(IOException.class, () -> new DirectorySink(out, false, false).readInto(in, "application/zip"));
    }
    finally
    {
      in.close();
    }
    // The failed read leaves no bin.dat in the output folder.
    assertFalse(new File(out, "bin.dat").exists());
  }

  @Test
  void tarReaderCountsTheEntriesItReadsAndReadsPlainInput() throws Exception
  {
    tar("c.tar", "-cf");
    FileAttachment in = new FileAttachment(new File(dir, "c.tar"));
    try
    {
      // not compressed: plain tar
      Archive r = new GzipArchiveReader(in, false);
      // Two nextEntry calls make the count 2; seekEntry(0) must then return to the first entry
      // read.
      String first = r.nextEntry(false).getName();
      r.nextEntry(false);
      assertEquals(2, r.getEntryCount());
      assertEquals(first, r.seekEntry(0).getName());
    }
    finally
    {
      in.close();
    }
  }

  @Test
  void v3ReaderListsEveryEntryAfterSomeWereRead() throws Exception
  {
    // entries of one chunk each
    File small = new File(dir, "small");
    small.mkdirs();
    Files.writeString(new File(small, "a.txt").toPath(), "a");
    Files.writeString(new File(small, "b.txt").toPath(), "b");
    File f = new File(dir, "l3.aar");
    OutputStream out = new FileOutputStream(f);
    writeEntries(small, new ArcV3ArchiveWriter(out, 6, null, true));
    out.close();
    FileAttachment in = new FileAttachment(f);
    try
    {
      // After one entry is read, listEntries must still return both entries, and the count must
      // become 2.
      Archive r = new ArcV3ArchiveFormat().openArchive(in, null, 1);
      r.nextEntry(false);
      assertEquals(2, r.listEntries(null).length);
      assertEquals(2, r.getEntryCount());
    }
    finally
    {
      in.close();
    }
  }

  @Test
  void v3ReaderDecodesPathsInTheCharsetItsHeaderNames() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ArchiveWriter w = new ArchiveWriter(out, false);
    // é is one byte in ISO-8859-1 but two in UTF-8, so the name comes back intact only if the
    // reader uses the charset written in the header.
    w.charset = StandardCharsets.ISO_8859_1;
    w.writeHeader(null);
    // A chunk of size 0 marked last forms a whole empty entry.
    DataChunk empty = new DataChunk(new EntryHeader(1, null, "caf\u00e9", 0), 0);
    empty.setLast(true);
    w.write(empty);
    Archive r = new ArcV3ArchiveFormat().openArchive(new ByteArrayStream(out.toByteArray()), null, 1);
    assertEquals("caf\u00e9", r.nextEntry(false).getName());
  }
}
