/*
 * Checks that ClientSession runs typed lines in its Shell, shows results and errors on the shell's
 * stream and completes command names, and that ConsoleStream with no console prints null and lets
 * a failed flush reach the caller.
 */
package archive;

import static org.junit.jupiter.api.Assertions.*;

import arc.shell.Shell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientSessionTest
{
  @Test
  void typedLinesRunInTheShellAndTabCompletesCommandNames()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ClientSession session = new ClientSession();
    session.shell = new Shell(new PrintStream(bytes, true));
    session.shell.registerCommand("clear", new ClearCommand(null));
    session.shell.registerCommand("display", new DisplayCommand(null));

    // runLine returns true for a failing command too; the failure appears as an "error: " line,
    // not an exception.
    assertTrue(session.runLine("set x [expr 2 + 3]"));
    assertTrue(session.runLine("nosuchcommand 1"));
    String[] lines = bytes.toString().split("\n");
    assertEquals("5", lines[0]);
    assertTrue(lines[1].startsWith("error: "), lines[1]);

    List names = new ArrayList();
    // Of the two registered commands, only clear starts with "cl".
    for (Object c : session.resolve("cl")) names.add(((Completion) c).name());
    assertEquals(List.of("clear"), names);
  }

  @Test
  void consoleStreamPrintsNullAndAFailedFlushReachesTheCaller()
  {
    ConsoleStream out = new ConsoleStream(null);
    out.print((Object) null);
    out.println((Object) null);
    // With no console to take the text, flush fails instead of retrying for ever.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class, out::flush));
  }
}
