package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

/**
 * Command to restrieve element values or attribute values given an XML
 * document (expected as second argument). Matches are made as specified in the
 * shell XML member search syntax.
 */
public final class XmlValuesCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Returns the values of an XML element or attribute given an XML path. E.g. 'xvalues <xpath> <doc> [<separator>]'. The optional separator (defaults to a space) is used to separate the values.");
  }
  
  /**
   * <function name="xvalues">
   *   <param name="path" required="true" access="read-only" description="Path to XML element or attribute"></param>
   *   <param name="xml" required="true" access="read-only" description="XML document"></param>
   *   <param name="separator" default=" " access="read-only" description="Value separator"></param>
   *   <returns>Returns the values of an XML element or attribute given an XML path, separated by the separator value</returns>
   * </function>
   */
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xvalues");
    try
    {
      // Accepts two or three arguments. The third, if given, is the separator.
      if (args == null || args.length < 2 || args.length > 3)
        throw new Exception("Invalid number of arguments. Expected xvalues <path> <doc> [<separator>]");
      
      String path = args[0];
      String xmlData = args[1];
      String separator;
      
      // An explicit empty separator joins the values with nothing between them.
      if (args.length == 3)
        separator = args[2];
      else
        separator = " ";
      
      XmlDoc xmlDoc = new XmlDoc();
      try
      {
        xmlDoc.parse(new StringReader(xmlData));
      }
      catch (XmlDoc.ExParseError e)
      {
        e.setCommand("xvalues");
        e.setSource(xmlData);
        throw e;
      }
      
      // Select the Node(s) from the document
      {
        boolean firstTime = true;
        String value = "";
        Collection values;
        
        // A null selection gives "", the same as no matches.
        if ((values = xmlDoc.root().selectValues(path)) != null)
        {
          for (Iterator i = values.iterator(); i.hasNext();)
          {
            // The separator goes only between values, never before the first or after the last.
            // For example, "a", "b" with "," gives "a,b".
            if (firstTime)
              firstTime = false;
            else
              value += separator;
            
            value += (String) i.next();
          }
        }
        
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
