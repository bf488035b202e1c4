/*
 * Checks how SingleFileSource.unescape reads backslash escapes, given the quote character.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SingleFileSourceTest
{
  @Test
  void unescapeKeepsWhatFollowsAnOctalOrUnicodeEscape()
  {
    // An octal escape ends with its digits: \101 is A and BC stays as it is; likewise \12 is a
    // newline.
    assertEquals("ABC", SingleFileSource.unescape("\\101BC", '"'));
    assertEquals("AB", SingleFileSource.unescape("\\u0041B", '"'));
    assertEquals("\nZ", SingleFileSource.unescape("\\12Z", '"'));
    // An escaped quote and an escaped backslash become the bare characters.
    assertEquals("a\"b\\.", SingleFileSource.unescape("a\\\"b\\\\.", '"'));
    // 8 is not an octal digit, so \8 is refused.
    assertThrows(Exception.class, () -> SingleFileSource.unescape("\\8", '"'));
  }
}
