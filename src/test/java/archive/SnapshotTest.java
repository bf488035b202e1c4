/*
 * Runs the ZipEntryRecord main class through AarTest.run on a small folder and checks the listing
 * it writes. Each matching file gets one tab-separated line with its absolute path, size,
 * modification time and a CRC32 of its first bytes.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arc.archive.AarTest;

class SnapshotTest
{
  @Test
  void scansTheFolderIntoTheOutput(@TempDir File dir) throws Exception
  {
    File src = new File(dir, "src");
    new File(src, "sub").mkdirs();
    Files.writeString(new File(src, "sub/a.TXT").toPath(), "hello");
    Files.writeString(new File(src, "b.dat").toPath(), "not listed");
    File out = new File(dir, "snapshot.txt");

    // -e txt matches a.TXT despite the case and leaves b.dat out; -cslen 4 limits the checksum to
    // the first four bytes, so the CRC is of hell.
    String[] r = AarTest.run("archive.ZipEntryRecord", "-d", src.getPath(), "-e", "txt", "-cslen", "4", out.getPath());
    // r[0] is the exit status as text and r[1] the printed output, which serves as the failure
    // message.
    assertEquals("0", r[0], r[1]);
    assertTrue(r[1].contains("Scanned 1 file(s)"), r[1]);

    List<String> lines = Files.readAllLines(out.toPath());
    assertEquals(1, lines.size());
    CRC32 crc = new CRC32();
    crc.update("hell".getBytes());
    File a = new File(src, "sub/a.TXT");
    // The expected line is the absolute path, 5 for the length of hello, lastModified, then the
    // CRC in lowercase hex without leading zeros, as Long.toHexString writes it.
    assertEquals(a.getAbsolutePath() + "\t5\t" + a.lastModified() + "\t" + Long.toHexString(crc.getValue()), lines.get(0));

    // A -since date in the future matches no file, so the same output file is rewritten with no
    // lines.
    r = AarTest.run("archive.ZipEntryRecord", "-d", src.getPath(), "-since", "01-Jan-2999", out.getPath());
    assertEquals("0", r[0], r[1]);
    assertEquals(0, Files.readAllLines(out.toPath()).size());
  }
}
