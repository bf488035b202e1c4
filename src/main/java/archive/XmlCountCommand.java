/*
 * Implements xcount: parses the document, selects the nodes at the path and returns how many there
 * are as text, with the same call-frame and error wrapping as xadd.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collection;

public final class XmlCountCommand
implements Command {
  public final void printUsage(PrintStream out) {
    out.println("Counts the number of elements given an XML path. E.g. 'xcount <xpath> <doc>'");
  }
  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {
    
    WorkerThread.pushCall("function", "xcount");
    
    try {
    
      if (args==null || args.length != 2) throw new Exception("Invalid number of arguments. Expected xcount <path> <doc>");
  
      String path = args[0];
      String doc = args[1];
      XmlDoc xmlDoc = new XmlDoc();
      try {
        // parse xml and extract key value using xpath selector
        xmlDoc.parse(new StringReader(doc));
      } catch (ExParseError err) {
        err.setCommand("xcount");
        err.setSource(doc);
        throw err;
      }

      Collection nodes = xmlDoc.root().selectNodes(path);
      
      // A null selection counts as 0; three matching nodes give "3".
      return String.valueOf(nodes==null ? 0 : nodes.size());
      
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
