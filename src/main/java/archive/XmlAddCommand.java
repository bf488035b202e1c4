/*
 * Implements xadd. It parses two XML strings, appends the root of the second as a child of the
 * first document's root, or of the node at an optional path, and returns the first document as
 * text. Parse errors are tagged with the command name and the failing source, and any error is
 * wrapped with the worker's call-stack trace when one is available.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;

public final class XmlAddCommand
implements Command {
  
  public final void printUsage(PrintStream out) {
    out.println("Combines (adds) the output of two XML documents. " +
                "E.g. 'xadd <doc 1> <doc 2> [<path>]'. If the path " +
                "is specified, then doc 2 is added at the given path (the path is created if necessary).");
  }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {
  
    // Pushed before the try so that popCall in finally always balances it; since finally runs
    // after the catch, the trace built there still includes this xadd frame.
    WorkerThread.pushCall("function", "xadd");
    
    try {
    
      if (args==null || args.length<2 || args.length>3) throw new Exception("Invalid number of arguments. Expected xadd <doc 1> <doc 2> [<path>]");
  
      String doc1Str = args[0];
      String doc2Str = args[1];
      String path = null;
      if (args.length==3) path = args[2];
      
      // parse document
      XmlDoc doc1 = new XmlDoc();
      try {  
        doc1.parse(new StringReader(doc1Str));
      } catch (ExParseError err) {
        err.setCommand("xadd");
        err.setSource(doc1Str);
        throw err;
      }
      
      // parse second doc
      XmlDoc doc2 = new XmlDoc();
      try {  
        doc2.parse(new StringReader(doc2Str));
      } catch (ExParseError err) {
        err.setCommand("xadd");
        err.setSource(doc2Str);
        throw err;
      }
      
      XmlElement base;
      if (path==null) base = doc1.root();
      else if ((base = doc1.root().selectOrCreate(path, true))==null) 
        throw new Exception("Cannot find base XML node for path '" + path + "'");
      
      // add doc2 to doc 1 at specified path
      base.addChild(doc2.root());
      
      // dump xml
      return doc1.toString();
      
    } catch (Throwable err) {
      String stackTrace = WorkerThread.callStackTrace();
      // Without a call-stack trace the error passes on unchanged; with one, the trace becomes the
      // message and the error becomes the cause.
      if (stackTrace==null) throw err;
      throw new Exception(stackTrace, err);
    }
    finally {
      WorkerThread.popCall();
    }
  }
}
