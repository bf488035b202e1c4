/*
 * Implements xmax: parses the document, gathers the values at the path and returns the greatest
 * according to NaturalOrderComparator, or "undefined" when selectValues returns null. Call-frame
 * handling and error wrapping follow xadd.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

public final class XmlMaxCommand
implements Command {
  public final void printUsage(PrintStream out) {
    out.println("Returns the maximum value given an XML path. E.g. 'xmax <xpath> <doc>'. Returns 'undefined' if no matching values found.");
  }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {

    WorkerThread.pushCall("function", "xmax");
    
    try {
    
      if (args==null || args.length != 2) throw new Exception("Invalid number of arguments. Expected xmax <path> <doc>");
  
      String path = args[0];
      String doc = args[1];
      XmlDoc xmlDoc = new XmlDoc();
      try {
        // parse xml and extract key value using xpath selector
        xmlDoc.parse(new StringReader(doc));
      } catch (ExParseError err) {
        err.setCommand("xmax");
        err.setSource(doc);
        throw err;
      }
      
      Collection<String> values = xmlDoc.root().selectValues(path);
      if (values==null) return "undefined";
      
      // find maximum value
      String maxValue = null;
      // The first value seeds maxValue, and each later one replaces it only when compareValues is
      // positive, so among equal values the earliest is kept.
      for (Iterator<String> i = values.iterator(); i.hasNext(); ) {
        String attrValue = i.next();
        if (maxValue == null) {
          maxValue = attrValue;
          continue;
        }
        // Whole numbers are compared by value, so "10" ranks above "9"; other values as strings.
        if (new NaturalOrderComparator().compareValues(attrValue, maxValue) > 0) maxValue = attrValue;
      }

      // An empty but non-null collection leaves maxValue null, so null is returned rather than
      // "undefined".
      return maxValue;
      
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
