package arc.xml.xpath;

/**
 * A path that cannot be compiled: the path, the position of the fault and what was wrong.
 */
public class ExSyntaxError extends Exception
{
  public ExSyntaxError(String path, int position, String msg)
  {
    super("Syntax error in path '" + path + "' at position " + position + ": " + msg);
  }
}
