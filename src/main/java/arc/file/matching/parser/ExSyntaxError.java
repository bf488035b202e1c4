package arc.file.matching.parser;

import java.util.Vector;

/**
 * A profile that cannot be compiled: where the fault is (source, line and, when known, column) and
 * what was wrong.
 */
public class ExSyntaxError extends Exception
{
  public ExSyntaxError(String source, int line, String msg)
  {
    super(position(source, line) + ": " + msg);
  }

  public ExSyntaxError(String source, int line, int column, Vector expectedTokenStrings, String found)
  {
    super(position(source, line) + ", column " + column + ": expected " + expectedTokenStrings + " " + found);
  }

  private static String position(String source, int line)
  {
    return "Syntax error" + (source == null ? "" : " in '" + source + "'") + " at line " + line;
  }
}
