/*
 * Compiles a profile and walks a folder with FileSystemCompiler, recording for each match its
 * path, construct name, logical type and content type through a resolver that returns null; the
 * expected lists show which construct wins for each file.
 */
package arc.file.matching;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archive.ConstructResolver;
import archive.Profile;

class FileSystemCompilerTest
{
  static final String PROFILE = "/* rules are tried in order */\n"
      + "profile top {\n"
      + "  profile docs { construct docs-txt { match { file extension \"txt\" } logical type \"doc/text\" } }\n"
      + "  construct skip { match { file name pattern ignore case \"tmp.*\" } logical type encapsulation type consume no }\n"
      + "  construct pair { match { group { file extension \"jpg\" optional file extension \"xmp\" } } logical type \"photo\" }\n"
      + "  construct sub { match { directory contains file \"INDEX\" } switch to profile docs }\n"
      + "  construct arc { match { file is directory and file name \"bundle\" } encapsulate as archive level 0 logical type \"bundle\" }\n"
      + "  construct magic { match { file contains text \"MAGIC\" and not ( file extension \"txt\" ) } logical type \"magic\"\n"
      + "                    encapsulation type \"application/x-magic\" }\n"
      + "  construct rest { match { file extension \"txt\" or file name pattern \"[0-9]+\\\\.dat\" } logical type \"plain\" }\n"
      + "}\n";

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  @Test
  void profilePicksTheFilesItShould(@TempDir File dir) throws Exception
  {
    File profile = new File(dir, "p.profile");
    write(profile, PROFILE);
    File root = new File(dir, "in");
    // Every file here holds "data", so only m.bin and n.txt, written next, contain MAGIC.
    for (String name : new String[] { "12.dat", "a.jpg", "a.xmp", "b.jpg", "bundle/y.bin", "docs/INDEX", "docs/x.txt",
        "TMP1.txt", "z.bin" })
    {
      write(new File(root, name), "data");
    }
    write(new File(root, "m.bin"), "xxMAGICxx");
    write(new File(root, "n.txt"), "MAGIC");

    List<String> got = new ArrayList<>();
    ConstructResolver recorder = (construct, path, info) -> {
      got.add(path + " " + construct.name + " " + info.logicalType + " " + info.contentType);
      return null;
    };
    new FileSystemCompiler(root, Profile.load(profile)).processRoot(recorder, true, true);

    // Traced through PROFILE: 12.dat fits rest's digit pattern; a.jpg with a.xmp and b.jpg alone
    // both form pair, reported by base name; bundle is a folder named bundle; docs holds INDEX so
    // it switches to docs, where only x.txt matches; n.txt contains MAGIC but is a txt file, so
    // magic's not clause sends it on to rest; TMP1.txt, docs/INDEX and z.bin yield no entry.
    assertEquals(List.of("12.dat rest plain null", "a pair photo null", "b pair photo null", "bundle arc bundle null",
        "docs/x.txt docs-txt doc/text null", "m.bin magic magic application/x-magic", "n.txt rest plain null"), got);
  }

  @Test
  void contentIsFoundAfterAPartialMatchAndOnlyWhereAsked(@TempDir File dir) throws Exception
  {
    File profile = new File(dir, "p.profile");
    write(profile, "profile p {\n"
        + "  construct start { match { file contains text \"abc\" at 0 } logical type \"at\" }\n"
        + "  construct within { match { file contains text \"aab\" } logical type \"in\" }\n"
        + "}\n");
    File root = new File(dir, "in");
    write(new File(root, "1.bin"), "abcd");
    write(new File(root, "2.bin"), "xabc");
    write(new File(root, "3.bin"), "xaaab");

    List<String> got = new ArrayList<>();
    new FileSystemCompiler(root, Profile.load(profile)).processRoot((construct, path, info) -> {
      got.add(path + " " + construct.name);
      return null;
    }, true, true);
    // 1.bin has abc at offset 0; 2.bin has abc only at offset 1 and no aab, so nothing matches; in
    // 3.bin "xaaab" a try at offset 1 reads "aa" then fails, and aab must still be found at offset
    // 2.
    assertEquals(List.of("1.bin start", "3.bin within"), got);
  }
}
