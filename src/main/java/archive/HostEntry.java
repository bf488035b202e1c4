/*
 * Declares a final class whose only member is a constructor taking five values.
 */
package archive;

public final class HostEntry
{
  public HostEntry(String name, OptionType option, String description, int first, int second) {
  }
}
