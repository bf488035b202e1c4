package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collection;

/**
 * Command to return the minimum value for a given XML document and XML path.
 * Returns 'undefined' if no matching values found.
 */
public final class XmlMinCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Returns the minimum value given an XML path. E.g. 'xmin <xpath> <doc>'. Returns 'undefined' if no matching values found.");
  }
  
  public final String execute(Shell shell, String name, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xmin");
    try
    {
      if (args == null || args.length != 2)
        throw new Exception("Invalid number of arguments. Expected xmin <path> <doc>");
      
      String path = args[0];
      String xmlData = args[1];
      
      XmlDoc xmlDoc = new XmlDoc();
      try
      {
        xmlDoc.parse(new StringReader(xmlData));
      }
      catch (XmlDoc.ExParseError e)
      {
        e.setCommand("xmin");
        e.setSource(xmlData);
        throw e;
      }
      
      // Select the values from the document
      {
        Collection values;
        
        // "undefined" is returned only when selectValues gives null. An empty collection returns
        // null instead.
        if ((values = xmlDoc.root().selectValues(path)) == null) return "undefined";
        
        // Select the lowest value (i.e. minimum)
        String min = null;
        for (Object item : values)
        {
          String value = (String) item;
          if (min == null)
          {
            min = value;
            continue;
          }
          
          // Whole numbers are compared by value, so "9" is less than "10"; other values as strings.
          if (new NaturalOrderComparator().compareValues(value, min) < 0) min = value;
        }
        
        return min;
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
