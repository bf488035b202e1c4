package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;

/**
 * Command to change the value of an existing XML element or attribute given an
 * XML document, and XML path.
 */
public final class XmlSetCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Changes the value of an existing node on an XML document. E.g. 'xset <xpath> <doc> <value>' Returns the modified document.");
  }
  
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xset");
    try
    {
      if (args == null || args.length != 3)
        throw new Exception("Invalid number of arguments. Expected xset <path> <doc> <value>");
      
      String path = args[0];
      String xmlData = args[1];
      String nodeValue = args[2];
      
      XmlDoc xmlDoc = new XmlDoc();
      try
      {
        xmlDoc.parse(xmlData);
      }
      catch (XmlDoc.ExParseError e)
      {
        e.setCommand("xset");
        e.setSource(xmlData);
        throw e;
      }
      
      // Select the Node from the document
      XmlNode node;
      {
        // select the element
        node = xmlDoc.root().selectNode(path);
        // Only existing nodes can be set. A missing path is an error and nothing is created.
        if (node == null)
          throw new Exception("Node " + path + " not found in document: " + xmlData);
      }
      
      // Set the node with extracted value
      {
        // The value is applied as given, to either an element or an attribute.
        node.setValue(nodeValue);
      }
      
      // Return the document string
      return xmlDoc.toString();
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
