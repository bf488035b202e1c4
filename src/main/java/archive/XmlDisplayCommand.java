/*
 * Implements xdisplay: parses its one argument as XML and writes it through TreeDumper to the
 * command's output stream, returning null as the command result.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;

import java.io.PrintStream;
import java.io.StringReader;

public final class XmlDisplayCommand
implements Command {
  
  public final void printUsage(PrintStream out) {
    out.println("xdisplay: ");
    out.println("\tsynopsis:");
    out.println("\t\tFormats and displays an XML document.");
    out.println("");
    out.println("\tusage:");
    out.println("\t\txdisplay <doc>");
  }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {

    // Unlike xadd and the other commands here, this one pushes no call frame and passes parse
    // errors on without command or source tags.
    if (args.length!=1) throw new Exception("missing document argument");
    
    String doc = args[0];
    
    XmlDoc xmlDoc = new XmlDoc();
    xmlDoc.parse(new StringReader(doc));
    
    // dump xml
    new TreeDumper(out).dump(xmlDoc.root());
    
    return null;
  }

}
