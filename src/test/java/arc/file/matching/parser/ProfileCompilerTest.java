/*
 * Compiles a profile whose "file extension" lacks its value and expects the error to point at the
 * token found instead.
 */
package arc.file.matching.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ProfileCompilerTest
{
  @Test
  void syntaxErrorReportsTheLineOfTheBadToken()
  {
    String profile = "profile p {\n"
        + "  construct c {\n"
        + "    match { file extension\n"
        + "    } logical type \"x\"\n"
        + "  }\n"
        + "}\n";
    ExSyntaxError e = assertThrows(ExSyntaxError.class, () -> ProfileCompiler.compile(new StringReader(profile)));
    // That "}" starts the fourth line after four spaces, hence column 5.
    assertTrue(e.getMessage().contains("line 4, column 5"), e.getMessage());
    assertTrue(e.getMessage().contains("Found \"}\""), e.getMessage());
  }
}
