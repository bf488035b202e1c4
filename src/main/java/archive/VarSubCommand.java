/*
 * Implements varsub. Leading -name or -name=value arguments become VarBinding entries, and the
 * last argument is the template text. That text goes to TemplateProcessor through a VariableScope
 * built from the shell and those bindings, and the processed text is returned as the command
 * result.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

public final class VarSubCommand
implements Command {

  // directive syntax; compiled at class load, the result is not kept
  static {
    Pattern.compile("<!--#mf:(variable|ifdef|ifndef|endif|include) ([\\w\\.]+)[ ]*-->");
  }
  
  public final void printUsage(PrintStream out) {
    out.println("Looks for directives of the form \"<!--#mf:directive xx-->\" (where 'directive' is one of [variable,ifdef,ifndef,endif,include]). " +
      "If directive is 'variable' then replaces 'xx' with the value of variable 'xx' from the corresponding variables calling environment. " +
      "Directive 'include' expects 'xx' to be a path to another resource to include. " +
      "Directive 'ifdef' and the variable named 'xx' exists, includes the text upto the corresponding 'endif'. " +
      "'ifndef' includes text if the specified variable does not exist. " +
      "Variables can also be passed directly to 'varsub' and have priority over shell variables. " +
      "Usage: 'varsub ?-var? ?-var=value? $text'");
  }

  public final String execute(Shell shell, String cmd, String[] args, PrintStream out) throws Exception {
    
    if (args==null || args.length==0) throw new Exception("Invalid number of arguments. Expected 'varsub ?-var? ?-var=value? <text>'");

    int ei;
    Vector<VarBinding> vars = null;
    // With a single argument, vars stays null; otherwise every argument before the last must start
    // with '-'.
    if (args.length>1) {
      vars = new Vector<VarBinding>(args.length-1);
      for (int i = 0; i<args.length-1; i++) {
        String binding = args[i];
        if (!binding.startsWith("-")) throw new Exception("Invalid number of arguments. Expected 'varsub ?-var? ?-var=value? <text>'");
        String name, value;
        // Split at the first '=': '-a=1' gives a and 1, '-a=b=c' gives a and b=c, '-a=' gives an
        // empty value, and '-a' gives a null value.
        ei = binding.indexOf('=');
        if (ei==-1) {
          name = binding.substring(1);
          value = null;
        } else {
          name = binding.substring(1, ei);
          value = binding.substring(ei+1);
        }
        vars.add(new VarBinding(name, value));
      }
    }
    
    String text = args[args.length-1];
    
    VariableScope scope = new VariableScope(shell, vars);
    
    return TemplateProcessor.process(text, scope, null);
  }
}
