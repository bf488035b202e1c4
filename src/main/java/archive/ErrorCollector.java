package archive;

import java.util.Vector;

/**
 * Collects the warnings and errors reported by a parser or transformer, each as
 * "location: message", and counts them by level.
 */
public final class ErrorCollector
{
  Vector messages = new Vector();
  int warningCount;
  int errorCount;
  int fatalCount;

  public final void addWarning(String location, String msg)
  {
    warningCount++;
    messages.add(location + ": " + msg);
  }

  public final void addError(String location, String msg)
  {
    errorCount++;
    messages.add(location + ": " + msg);
  }

  public final void addFatal(String location, String msg)
  {
    fatalCount++;
    messages.add(location + ": " + msg);
  }

  /**
   * The first message, or null if there is none.
   */
  public final String firstMessage()
  {
    return messages.isEmpty() ? null : (String)messages.get(0);
  }

  /**
   * All messages, one a line.
   */
  public final String getMessage()
  {
    return String.join("\n", messages);
  }
}
