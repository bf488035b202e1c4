/*
 * Implements xexists: parses the document and returns "1" when selectString yields a value for the
 * path, and "0" when it yields null.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;

public final class XmlExistsCommand
implements Command {
  public final void printUsage(PrintStream out) {
    out.println("Returns true if the given path exists and false if not.");
  }
  
  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {
    
    WorkerThread.pushCall("function", "xexists");
    
    try {
    
      // Exactly two arguments are required: the path first, then the document.
      if (args==null || args.length != 2) throw new Exception("Invalid number of arguments. Expected xexists <path> <doc>");
  
      String path = args[0];
      String doc = args[1];
      XmlDoc xmlDoc = new XmlDoc();
      try {
        // parse xml and extract key value using xpath selector
        xmlDoc.parse(new StringReader(doc));
      } catch (ExParseError err) {
        err.setCommand("xexists");
        err.setSource(doc);
        throw err;
      }
      
      // Any non-null result, including an empty string, gives "1".
      Object obj = xmlDoc.root().selectString(path);
      
      return obj==null ? "0" : "1";
      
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
