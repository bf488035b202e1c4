package archive;

/**
 * Represents a shell command argument token, a token is either quoted or simple.
 */
public final class ArgToken
{
  public ArgToken(String value, boolean quoted)
  {
    this.value = value;
    this.quoted = quoted;
  }
  
  @Override
  public final String toString()
  {
    // Quoting wraps value in double quotes, with no escaping of its content.
    if (quoted)
      return "\"" + value + "\"";
    else
      return value;
  }
  
  public String value;
  public boolean quoted = false;
}
