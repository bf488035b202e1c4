/*
 * Prints whole lines to a stream under a lock, flushing each one so lines from several threads
 * appear whole and at once.
 */
package archive;

import java.io.PrintStream;

public final class LinePrinter
{
  public LinePrinter(PrintStream stream) {
    this.stream = stream;
  }

  public final synchronized void printLine(String str)
  {
    stream.println(str);
    stream.flush();
  }
  
  private PrintStream stream;
}
