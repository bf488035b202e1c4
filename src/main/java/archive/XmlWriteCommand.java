package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

/**
 * Command to write data to a file in UTF-8 encoding, optionally as shell compatible XML.
 */
public final class XmlWriteCommand implements Command
{

  public final void printUsage(PrintStream ps)
  {
    ps.println("Writes data to a specified file in UTF-8 encoding. Usage 'xwrite ?-shell? < file path> <data>'. If '-shell' specified, then XML data is saved as shell compatible format.");
  }

  public final String execute(Shell shell, String cmdName, String[] args, PrintStream ps) throws Exception
  {
    // This command does not use pushCall or popCall, so its errors are not wrapped with a call
    // stack.
    if (args == null || args.length < 2 || args.length > 3) throw new Exception("Invalid number of arguments. Expected 'xwrite ?-shell? < file path> <data>'");

    PrintStream tps = null;
    String filePath = null;
    String xmlData = null;
    boolean isShell = false;

    // Extract arguments
    if (args.length == 3)
    {
      // With three arguments the first must be -shell in any case. Anything else is rejected.
      if (!args[0].equalsIgnoreCase("-shell")) throw new Exception("Invalid number of arguments. Expected 'xwrite ?-shell? < file path> <data>'");
      isShell = true;
      filePath = args[1];
      xmlData = args[2];
    }
    else
    {
      filePath = args[0];
      xmlData = args[1];
    }
    
    File f = new File(filePath);
    
    // Opening the stream creates or truncates the file before any data is checked.
    tps = new PrintStream(new FileOutputStream(f), false, "UTF-8");

    boolean succeeded = false;
    try
    {
      // If xml requested as shell script, reformat
      if (isShell)
      {
        // Build an XmlDoc
        XmlDoc xmlDoc = new XmlDoc();
        // Parse errors surface here and cause the file to be deleted in finally.
        xmlDoc.parse(new StringReader(xmlData));
        
        // Dump the XmlDoc to a print stream as shell code
        TreeDumper td = new TreeDumper(tps);
        // In shell form, children are wrapped in angle brackets and each line ends with a
        // backslash continuation.
        td.childrenPrefix = "<";
        td.childrenSuffix = ">";
        td.lineSuffix = " \\";
        td.dump(xmlDoc.root());
      }
      else
        tps.print(xmlData);
      
      // Closed before succeeded is set, so the success path never reaches the second close.
      tps.close();
      // PrintStream keeps write errors to itself until asked.
      if (tps.checkError()) throw new IOException("Failed to write " + f);
      
      succeeded = true;
    }
    finally
    {
      // Close and delete, if unsuccessful
      if (!succeeded)
      {
        tps.close(); // close the file
        // On failure the partly written file is removed, so no truncated output is left behind.
        f.delete();
      }
    }
    
    // Return nothing
    return null;
  }
  
}
