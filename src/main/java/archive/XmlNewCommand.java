/*
 * Builds an XML string whose root is a "result" element. When arguments are given, they are parsed
 * as shell syntax starting from the first argument, and the node converted from them is written
 * inside that element.
 */
package archive;

import arc.shell.Shell;
import arc.shell.ShellSyntax;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Command to create an XML document, optionally from an XML document given
 * in shell syntax.
 */
public final class XmlNewCommand implements Command
{
  public final void printUsage(PrintStream out)
  {
    out.println("Creates an XML document. E.g. 'xnew [:element -attribute aa value < :element value >]' creates a new document. 'xnew' takes an optional XML document specified using \"shell\" syntax.");
  }
  
  public final String execute(Shell shell, String cmd, String args[], PrintStream out) throws Exception
  {
    StringXmlWriter sxw = new StringXmlWriter((byte) 0);
    sxw.startElement("result", null);
    
    // With null or empty arguments, only the started result element is written.
    if (args != null && args.length > 0)
    {
      Vector argTokens = (args == null ? null : ShellSyntax.parseArgs(args, 0));
      sxw.writeNode(args == null ? null : ShellSyntax.toResult(argTokens), false);
    }
    
    return sxw.getText();
  }
}
