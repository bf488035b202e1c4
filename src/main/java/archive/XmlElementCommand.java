/*
 * Implements xelement. It parses the document, looks up one element at the path without creating
 * it, and returns a result element that holds that element when found and nothing otherwise, so
 * the output is always a single XML element.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;

public final class XmlElementCommand
implements Command {

  public final void printUsage(PrintStream out) {
    out.println("Retrieves the first matching XML element given an XML path. " +
        "E.g. 'xelement <xpath> <doc>'. " +
        "Returns a valid XML document, which may or may not contain the element.");
  }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {

    WorkerThread.pushCall("function", "xelement");
    
    try {
    
      if (args==null || args.length != 2) 
        throw new Exception("Invalid number of arguments. Expected xelement <path> <doc>");
  
      String path = args[0];
      String doc = args[1];
      XmlDoc xmlDoc = new XmlDoc();
      try {
        // parse xml and extract key value using xpath selector
        xmlDoc.parse(new StringReader(doc));
      } catch (ExParseError err) {
        err.setCommand("xelement");
        err.setSource(doc);
        throw err;
      }
      
      StringXmlWriter xmlBuf = new StringXmlWriter((byte) 0);
      xmlBuf.startElement("result", null);
      // The second argument is false here, unlike xadd; a null return leaves the result element
      // empty.
      XmlElement element = xmlDoc.root().selectOrCreate(path, false);
      if (element!=null) xmlBuf.writeNode(element);
      xmlBuf.endElement();
      
      return xmlBuf.getText();
      
    } catch (Throwable err) {
      // The call-stack trace is read before finally pops this command's frame.
      String stackTrace = WorkerThread.callStackTrace();
      if (stackTrace==null) throw err;
      throw new Exception(stackTrace, err);
    }
    finally {
      WorkerThread.popCall();
    }
  }

}
