package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;

/**
 * Command to restrieve an element value or attribute value given an XML
 * document (expected as second argument). Matches are made as specified in the
 * shell XML member search syntax.
 * Returns an empty string if no matching node found.
 */
public final class XmlValueCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Retrieves the value of an XML element or attribute given an XML path. E.g. 'xvalue <xpath> <doc>' Returns an empty string if not found.");
  }
  
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xvalue");
    try
    {
      if (args == null || args.length != 2)
        throw new Exception("Invalid number of arguments. Expected xvalue <path> <doc>");
      
      String path = args[0];
      String xmlData = args[1];
      
      XmlDoc xmlDoc = new XmlDoc();
      try
      {
        // A parse error is tagged with the command name and the document before being rethrown.
        xmlDoc.parse(new StringReader(xmlData));
      }
      catch (XmlDoc.ExParseError e)
      {
        e.setCommand("xvalue");
        e.setSource(xmlData);
        throw e;
      }
      
      // Select the value from the document
      {
        // The result of selectString is returned as is, with no defaulting here.
        String value = xmlDoc.root().selectString(path);
        
        // Return the value (empty string if not found)
        return value;
      }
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
