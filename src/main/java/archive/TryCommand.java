/*
 * Implements a try command for the Tcl shell. It splits its arguments into a try script, any
 * number of catch clauses and an optional finally script, then evaluates the try script. On
 * failure it hands the error to handleError or handleDescribableError, which pick the first
 * matching CatchClause, run it, run finally while keeping the interpreter result, and then rethrow
 * whatever is still pending. Describable errors match by their own, item and owner names rather
 * than by Java class.
 */
package archive;

import arc.shell.Shell;
import arc.shell.Shell.ExTclPassthrough;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import tcl.lang.TCL;
import tcl.lang.TclException;

public final class TryCommand
implements Command {

  private static final Exception argCountError = new Exception("Invalid number of arguments. Expected 'try { script } ?catch { exception ?type? ?msg? ?trace? } { script }? ?finally { script }?'");
  private static final Exception catchClauseError = new Exception("catch clause error. Expected 'catch { exception var } { script }");
  private static final Exception finallyClauseError = new Exception("finally clause error. Expected 'finally { script }'");
  
  public final void printUsage(PrintStream out) { out.println("Exception control block. Usage 'try { script } ?catch { exception ?type? ?msg? ?trace? } { script }? ?finally { script }?'"); }
    
  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {
    
    String tryScript, catchScript, finallyScript;
    
    // At least three arguments are needed, e.g. 'try {s} finally {f}' or 'try {s} catch
    // {IOException e} {h}'.
    if (args==null || args.length < 3) throw argCountError;

    tryScript = args[0];
    
    Vector<CatchClause> catchClauses = new Vector<CatchClause>();
    
    String clause;
    finallyScript = null;
    // Words other than catch and finally are skipped without error; catch is compared ignoring
    // case, finally exactly.
    for (int i = 1; i<args.length; ) {
      clause = args[i++];
      if (clause.equalsIgnoreCase("catch")) {
        // catch clause
        if (i>=args.length) throw argCountError;
        
        // The spec is split on whitespace into the exception type and up to three variable names
        // for the name, message and trace; any further tokens are ignored.
        StringTokenizer parser = new StringTokenizer(args[i++]);
        if (!parser.hasMoreTokens()) throw catchClauseError;
        String exceptionType = parser.nextToken();
        String typeVar = parser.hasMoreTokens() ? parser.nextToken() : null;
        String msgVar = parser.hasMoreTokens() ? parser.nextToken() : null;
        String traceVar = parser.hasMoreTokens() ? parser.nextToken() : null;
        if (i>=args.length) throw catchClauseError;        
        catchScript = args[i++];
        catchClauses.add(new CatchClause(exceptionType, typeVar, msgVar, traceVar, catchScript));
      } else if (clause.equals("finally")) {
        if (i>=args.length) throw finallyClauseError;
        finallyScript = args[i++];
        // finally must be the last clause, so any argument after its script is an argument-count
        // error.
        if (i<args.length) throw argCountError;
      }
    }
    
    // invoke script within try block
    boolean succeeded = false;
    try {
      shell.eval(tryScript);
      succeeded = true;
    }
    catch (ExTclPassthrough e) {
      // The wrapped throwable, not the wrapper, is matched against the clauses.
      handleError(shell, e.getWrapped(), catchClauses, finallyScript);
    }
    catch (TclException e) {
      // completion code 1 is a Tcl error
      if (e.getCompletionCode()==TCL.ERROR) {
        handleError(shell, e, catchClauses, finallyScript);
      } else {
        // A return, break or continue runs finally, keeps its result and passes on.
        String result = shell.tcl.getResult().toString();
        if (finallyScript!=null) shell.eval(finallyScript);
        shell.tcl.setResult(result);
        throw(e);
      }
    }
    catch (Throwable err) {
      // Errors that implement Describable are matched by their names; all others are matched by
      // Java class.
      if (err instanceof Describable) {
        handleDescribableError(shell, err, (Describable)err, catchClauses, finallyScript);
      }
      else handleError(shell, err, catchClauses, finallyScript);
    }
    // When the script succeeds, finally runs here, where no catch clause sees its errors; on an
    // error it runs inside the handler methods instead.
    if (succeeded && finallyScript!=null) shell.eval(finallyScript);
    
    // Returns null both after success and after an error that a catch clause handled.
    return null;
  }

  /**
   * Uses the first clause whose type names the error's class or one of its superclasses, passing
   * it the class name, message and printed stack trace.
   */
  private static void handleError(Shell shell, Throwable err, Vector<CatchClause> catchClauses, String finallyScript) throws Exception {

    TclException caughtException = null;
    boolean matched = false;
    
    // find matching catch clause
    for (int i = 0; i<catchClauses.size(); i++) {
      CatchClause clause = catchClauses.get(i);
      if (!clause.matchesType(clause.type, err.getClass())) continue;
      // got exception handler
      try {
        
        matched = true;
        String className = err.getClass().getName();
        String message = err.getMessage();
        ByteArrayCollector buf = new ByteArrayCollector(1024);
        err.printStackTrace(new PrintStream(buf));
        clause.handle(shell, err, className, message, buf.toString());
      }
      catch (TclException newErr) {
        if (newErr.getCompletionCode()==TCL.ERROR) throw newErr;
        caughtException = newErr;
      }
      break;
    }
    
    // The result is kept across finally for a return from the catch script.
    String result = shell.tcl.getResult().toString();
    if (finallyScript!=null) shell.eval(finallyScript);
    shell.tcl.setResult(result);

    if (caughtException!=null) throw caughtException;
    // When no clause matched, the original error is rethrown unchanged after finally.
    if (!matched) throw rethrow(err);
  }

  private static void handleDescribableError(Shell shell, Throwable err, Describable described, Vector<CatchClause> catchClauses, String finallyScript) throws Exception {
    
    TclException caughtException = null;
    boolean matched = false;
    
    // find matching catch clause
    for (int i = 0; i<catchClauses.size(); i++) {
      CatchClause clause = catchClauses.get(i);
      // Checked in order: the error's own name, its items, then the names and items of each owner
      // up the chain. The first hit selects this clause.
      Collection<String> owners = collectNames(null, described.getOwner());
      String name = described.getName();
      Collection<String> items = described.getItems();
      matched = clause.matches(name);
      if (!matched && items!=null) {
        for (Iterator<String> j = items.iterator(); j.hasNext(); ) {
          matched = clause.matches(j.next());
          if (matched) break;
        }
      }
      if (!matched && owners!=null) {
        for (Iterator<String> j = owners.iterator(); j.hasNext(); ) {
          matched = clause.matches(j.next());
          if (matched) break;
        }
      }
      if (!matched) continue;
      // got exception handler
      try {
        matched = true;
        // Describable data fills the clause variables: the name, the label as message and the help
        // as trace.
        clause.handle(shell, err, described.getName(), described.getLabel(), described.getHelp());
      }
      catch (TclException newErr) {
        if (newErr.getCompletionCode()==TCL.ERROR) throw newErr;
        caughtException = newErr;
      }
      break;
    }
    
    // The result is kept across finally for a return from the catch script.
    String result = shell.tcl.getResult().toString();
    if (finallyScript!=null) shell.eval(finallyScript);
    shell.tcl.setResult(result);

    if (caughtException!=null) throw caughtException;
    if (!matched) throw rethrow(err);
  }
  /**
   * Appends the owner's name and items, then recurses to its owner. For example, owner A with
   * items x and y under owner B gives [A, x, y, B, ...]. Returns null when the first owner is
   * null.
   */
  private static Collection<String> collectNames(Collection<String> names, Describable owner) {
    
    if (owner==null) return names;
    
    if (names==null) names = new Vector<String>();
    
    names.add(owner.getName());
    
    Collection<String> items = owner.getItems();
    if (items!=null) names.addAll(items);
    
    return collectNames(names, owner.getOwner());
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
    // The declared return value is never produced; it lets a caller write throw rethrow(err) so
    // the compiler treats that path as ending.
    throw (T) err;
  }
}
