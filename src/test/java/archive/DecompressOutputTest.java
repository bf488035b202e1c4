/*
 * Makes a source tree, packs it as zip and tar.gz with the external tools and as a v3 archive,
 * then runs a script in a separate process against StandInServer that stores the three archives as
 * assets and gets each, decompressed, into its own folder. Each folder must then match the source
 * tree. The server is closed in finally, even when the script fails.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import arc.archive.AarTest;
import stub.StandInServer;

class DecompressOutputTest
{
  /**
   * A script of the runner unpacks zip, tar.gz and v3 archive assets with ':out -decompress true
   * dir', and ends.
   */
  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void scriptUnpacksArchiveOutputsIntoFolders(@TempDir File dir) throws Exception
  {
    File src = AarTest.makeTree(dir);
    // a 1-byte file is a 1-byte chunk, which the level-6 v3 writer must deflate too
    Files.write(new File(src, "one").toPath(), new byte[] { 1 });
    // Run inside src, so entry names are relative and ../x.zip lands in dir.
    assertEquals(0, new ProcessBuilder("zip", "-qr", "../x.zip", ".").directory(src).start().waitFor());
    assertEquals(0, new ProcessBuilder("tar", "-czf", "../x.tar.gz", ".").directory(src).start().waitFor());
    OutputStream v3 = new FileOutputStream(new File(dir, "x3.aar"));
    ArchiveFormatsTest.writeEntries(src, new ArcV3ArchiveWriter(v3, 6, null, true));
    v3.close();
    // The three target folders are made before the script writes into them.
    File zipOut = new File(dir, "zip"), tgzOut = new File(dir, "tgz"), v3Out = new File(dir, "v3");
    zipOut.mkdir();
    tgzOut.mkdir();
    v3Out.mkdir();
    File script = new File(dir, "get.tcl");
    // The gets use ids 1, 2 and 3 in the order of the three creates.
    Files.writeString(script.toPath(),
        "asset.create :namespace / :name x.zip :ctype application/zip :in file:" + new File(dir, "x.zip") + "\n"
            + "asset.create :namespace / :name x.tar.gz :ctype application/x-gtar :in file:" + new File(dir, "x.tar.gz") + "\n"
            + "asset.create :namespace / :name x3.aar :ctype application/arc-archive-v3 :in file:" + new File(dir, "x3.aar") + "\n"
            + "asset.get :id 1 :out -decompress true " + zipOut + "\n"
            + "asset.get :id 2 :out -decompress true " + tgzOut + "\n"
            + "asset.get :id 3 :out -decompress true " + v3Out + "\n");
    StandInServer s = StandInServer.start();
    try
    {
      // The host and port point the runner at the started server; r holds the exit status and the
      // output.
      String[] r = AarTest.run("-Dmf.host=127.0.0.1 -Dmf.port=" + s.tcpPort()
          + " -Dmf.domain=system -Dmf.user=manager -Dmf.password=change_me arc.mf.test.Script", script.getPath());
      // r[1] is shown as the failure message when the status is not 0.
      assertEquals("0", r[0], r[1]);
    }
    finally
    {
      s.close();
    }
    AarTest.assertSameTree(src, zipOut);
    AarTest.assertSameTree(src, tgzOut);
    AarTest.assertSameTree(src, v3Out);
  }
}
