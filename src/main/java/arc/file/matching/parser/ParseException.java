/*
 * Builds the parser's syntax-error message from the token where parsing stopped and the token
 * sequences that could have followed. The detail constructor stores both, and getMessage renders
 * them when called. The other two constructors fall back to the plain exception message. escape
 * keeps the offending token text printable.
 */
package arc.file.matching.parser;

import archive.Token;

public class ParseException extends Exception {

  /**
   * Set only by the detail constructor; when false, the three public fields may be null and
   * getMessage never reads them.
   */
  private boolean hasDetail;

  public Token currentToken;
  public int[][] expectedSequences;
  public String[] tokenImages;

  public ParseException(Token t, int[][] es, String[] ti) {
    super("");
    hasDetail = true;
    currentToken = t;
    expectedSequences = es;
    tokenImages = ti;
  }

  public ParseException() {
    hasDetail = false;
  }

  public ParseException(String s) {
    super(s);
    hasDetail = false;
  }

  public String getMessage() {
    if(!hasDetail) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    int longestSequence = 0;

    for(int i = 0; i < expectedSequences.length; i++) {
      if(longestSequence < expectedSequences[i].length) {
        longestSequence = expectedSequences[i].length;
      }
      for(int j = 0; j < expectedSequences[i].length; j++) {
        expected.append(tokenImages[expectedSequences[i][j]]).append(" ");
      }
      // A sequence that does not end in kind 0 gets a trailing "..."; kind 0 is also where the
      // encountered-token walk below stops.
      if(expectedSequences[i][expectedSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(lineSeparator).append("    ");
    }
    String result = "Encountered \"";
    Token token = currentToken.next;
    // Shows at most as many tokens after currentToken as the longest expected sequence, so with
    // sequences of lengths 1 and 3, up to three input tokens are echoed.
    for(int i = 0; i < longestSequence; i++) {
      if(i != 0) {
        result += " ";
      }
      if(token.kind == 0) {
        result += tokenImages[0];
        break;
      }
      result += escape(token.image);
      token = token.next;
    }
    // The position reported is that of the first unexpected token, currentToken.next, not
    // currentToken itself.
    result += "\" at line " + currentToken.next.beginLine + ", column "
        + currentToken.next.beginColumn;
    result += "." + lineSeparator;
    if(expectedSequences.length == 1) {
      result += "Was expecting:" + lineSeparator + "    ";
    } else {
      result += "Was expecting one of:" + lineSeparator + "    ";
    }
    result += expected.toString();
    return result;
  }

  /**
   * Instance initializers run before any constructor body, so this is set before getMessage can be
   * called.
   */
  private String lineSeparator = System.getProperty("line.separator", "\n");

  private static String escape(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for(int i = 0; i < str.length(); i++) {
      switch(str.charAt(i)) {
      case 0:
        continue;
      case '\b':
        retval.append("\\b");
        continue;
      case '\t':
        retval.append("\\t");
        continue;
      case '\n':
        retval.append("\\n");
        continue;
      case '\f':
        retval.append("\\f");
        continue;
      case '\r':
        retval.append("\\r");
        continue;
      case '"':
        retval.append("\\\"");
        continue;
      case '\'':
        retval.append("\\\'");
        continue;
      case '\\':
        retval.append("\\\\");
        continue;
      default:
        if((ch = str.charAt(i)) >= 0x20 && ch <= 0x7e) {
          retval.append(ch);
        } else {
          String s = "0000" + Integer.toString(ch, 16);
          retval.append("\\u" + s.substring(s.length() - 4, s.length()));
        }
        continue;
      }
    }
    return retval.toString();
  }
}
