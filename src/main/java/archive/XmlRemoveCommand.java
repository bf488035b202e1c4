package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;

/**
 * Command to remove an XML element or attribute given an XML document, and XML
 * path. The node is removed from its parent element.
 */
public final class XmlRemoveCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Removes a node from an XML document. E.g. 'xremove <xpath> <doc>' Returns the modified document.");
  }
  
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    // Every pushCall is matched by the popCall in finally, even on error.
    WorkerThread.pushCall("function", "xremove");
    try
    {
      if (args == null || args.length != 2)
        throw new Exception("Invalid number of arguments. Expected xremove <path> <doc>");
      
      String path = args[0];
      String xmlData = args[1];
      
      XmlDoc xmlDoc = new XmlDoc();
      try
      {
        xmlDoc.parse(xmlData);
      }
      catch (XmlDoc.ExParseError e)
      {
        e.setCommand("xremove");
        e.setSource(xmlData);
        throw e;
      }
      
      // Select the Node from the document
      XmlNode node;
      {
        // select the element
        node = xmlDoc.root().selectNode(path);
        // A missing node is an error, not an empty result, and the message includes the whole
        // document.
        if (node == null)
          throw new Exception("Node " + path + " not found in document: " + xmlData);
      }
      
      // Get the parent element
      XmlElement element = node.getParent();
      
      // Any node that is not an element is taken to be an attribute.
      if (node instanceof XmlElement)
      {
        XmlElement child = (XmlElement) node;
        element.removeChild(child);
      }
      else
      {
        KeyValueAttribute attribute = (KeyValueAttribute) node;
        element.removeAttribute(attribute);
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
