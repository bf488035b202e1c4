package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Command to convert a string to a safe XML value.
 */
public final class XmlSafeCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Converts a string to a 'safe' XML value where characters like '<' and '>' are converted to '&lt;', '&gt;' etc. E.g. 'xsafe <string>'");
  }
  
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xsafe");
    try
    {
      if (args == null || args.length != 1)
        throw new Exception("Invalid number of arguments. Expected xsafe <string>");
      
      String data = args[0];
      
      StringXmlWriter writer = new StringXmlWriter((byte) 0);
      // writeEscapedText does the escaping. No element is pushed, so only the escaped text is returned.
      writer.writeEscapedText(data);
      return writer.getText();
    }
    catch (Throwable t)
    {
      // Get stack trace
      String stackTrace = WorkerThread.callStackTrace();
      // Errors are rethrown unchanged when there is no call stack, and otherwise wrapped with the
      // stack text as the message.
      if (stackTrace == null) throw t;
      throw new Exception(stackTrace, t);
    }
    finally
    {
      WorkerThread.popCall();
    }
  }
  
}
