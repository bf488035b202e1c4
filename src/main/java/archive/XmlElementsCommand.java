/*
 * Implements xelements: parses the document, selects every node at the path and writes each one in
 * order inside a single result element, returning its text. When nothing matches, the result
 * element is empty.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

public final class XmlElementsCommand
implements Command {
  public final void printUsage(PrintStream out) {
    out.println("Retrieves the elements given by the XML path. " +
    "E.g. 'xelements <xpath> <doc>. " +
    "The results will be placed within a valid XML document.");
  }
  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {

    WorkerThread.pushCall("function", "xelements");
    
    try {
    
      if (args==null || args.length != 2) throw new Exception("Invalid number of arguments. Expected xelements <path> <doc>");
  
      String path = args[0];
      String doc = args[1];
      XmlDoc xmlDoc = new XmlDoc();
      try {
        // parse xml and extract key value using xpath selector
        xmlDoc.parse(new StringReader(doc));
      } catch (ExParseError err) {
        err.setCommand("xelements");
        err.setSource(doc);
        throw err;
      }
      
      StringXmlWriter xmlBuf = new StringXmlWriter((byte) 0);
      xmlBuf.startElement("result", null);
      // A null selection is treated the same as no matches.
      Collection elements = xmlDoc.root().selectNodes(path);
      if (elements!=null) {
        for (Iterator i = elements.iterator(); i.hasNext(); ) {
          // Each selected node is cast to XmlElement, so the path must select elements; a failed
          // cast is caught below and wrapped like any other error.
          xmlBuf.writeNode((XmlElement)i.next());
        }
      }
      xmlBuf.endElement();
      
      return xmlBuf.getText();
      
    } catch (Throwable err) {
      String stackTrace = WorkerThread.callStackTrace();
      if (stackTrace==null) throw err;
      throw new Exception(stackTrace, err);
    }
    finally {
      WorkerThread.popCall();
    }
  }
}
