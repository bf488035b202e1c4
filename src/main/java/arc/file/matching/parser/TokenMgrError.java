package arc.file.matching.parser;

/**
 * A character sequence the profile lexer cannot turn into a token.
 */
public class TokenMgrError extends Error
{
  public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason)
  {
    super("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
        + (eofSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int) curChar + "), ") + "after : \"" + errorAfter + "\"");
  }
}
