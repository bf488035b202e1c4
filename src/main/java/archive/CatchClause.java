/*
 * Holds one catch clause of the try command and runs it. TryCommand picks a clause through matches
 * or matchesType, then calls handle. handle installs this object as the shell's throw command,
 * stores the error, fills the clause's variables and evaluates its script, so a throw inside that
 * script comes back to execute.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;
import java.util.Vector;

final class CatchClause
implements Command {

  
  /**
   * Names of the Tcl variables that handle sets to the error name, message and stack trace; a null
   * name means that variable is not set. script is the catch body.
   */
  @SuppressWarnings("unused")
  private String nameVar, messageVar, traceVar, script;
  @SuppressWarnings("unused")
  private Throwable error;
  String type;

  
  public CatchClause(String type, String nameVar, String messageVar, String traceVar, String script) {
    this.type = type;
    this.nameVar = nameVar;
    this.messageVar = messageVar;
    this.traceVar = traceVar;
    this.script = script;
    this.error = null;
  }
  
  /**
   * True when the names match exactly or only by the part after the last dot, so 'IOException'
   * matches 'java.io.IOException'.
   */
  public final boolean matches(String type) {
    if (this.type.equals(type)) return true;
    
    if (simpleName(this.type).equals(simpleName(type))) return true;
    
    return false;
  }
  /**
   * Walks from clz up through its superclasses, testing each by full or simple name, and stops
   * with false at Throwable or at a class with no superclass.
   */
  static boolean matchesType(String type, Class<?> clz) {
    
    Class<?> superClass; 
    while (true) {
      
      if (type.equals(clz.getName())) return true;
      
      if (simpleName(type).equals(simpleName(clz.getName()))) return true;
      
      if (clz.equals(Throwable.class)) return false;
      
      superClass = clz.getSuperclass();
      if (superClass==null) return false;
        
      clz = superClass;
    }
  }
  private static String simpleName(String str) {
    int lastDot = str.lastIndexOf('.');
    return (lastDot==-1 ? str : str.substring(lastDot+1));
  }

  public final void handle(Shell shell, Throwable err, String errorName, String message, String trace) throws Exception {    
    
    // The throw command is registered again for each handled error, and its name is queued in
    // commandsToDeregister, which is created on first use.
    String cmdName = "throw";
    // setup command handler
    shell.commands.put(cmdName, this);
    shell.tcl.createCommand(cmdName, shell.cmdHandler);
    // record command for future deregistration
    if (shell.commandsToDeregister == null) shell.commandsToDeregister = new Vector<String>();
    shell.commandsToDeregister.add(cmdName);
    
    this.error = err;
    
    // setup throw data
    if (nameVar!=null) shell.setVariable(nameVar, errorName);
    if (messageVar!=null) {
      // A null message or trace is stored as an empty string.
      shell.setVariable(messageVar, message!=null ? message : "");
    }
    if (traceVar!=null) {
      shell.setVariable(traceVar, trace!=null ? trace : "");
    }
    
    shell.eval(script);
    
  }

  public final void printUsage(PrintStream out) { out.println("Rethrows the caught error, or throws a new one, from a catch script. Usage 'throw <name var>' or 'throw <error message>'"); }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {

    if (cmd.equalsIgnoreCase("throw")) {
      // return data to var
      if (args==null || args.length != 1) throw new Exception("throw: invalid usage: " +
              "expect 'throw <var name>' or 'throw <error message>");

      // Only the clause's own name variable, compared ignoring case, rethrows the stored error;
      // any other single argument becomes a new Exception with that text as its message.
      if (nameVar!=null && args[0].equalsIgnoreCase(nameVar)) throw rethrow(error);
      
      // throw pure Tcl error
      throw new Exception(args[0]);
    }
    
    return "";
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
    // The declared return value is never produced; it lets a caller write throw rethrow(err) so
    // the compiler treats that path as ending.
    throw (T) err;
  }
}
