/*
 * Runs one server service from a shell command line. The arguments are parsed into a tree of
 * calls: all calls except :in and :out become XML arguments, while :in and :out become upload
 * sources and download targets. The service reply is printed to the shell stream and also returned
 * as text.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.shell.Shell;
import arc.shell.ShellSyntax;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance serves every service command of a ServerShell, using its session and its shared
 * argsWriter buffer.
 */
final class ShellCommandHandler implements Command {
  private ServerShell shell;

  /**
   * The byte parameter only tells this constructor apart from the package-level one that delegates
   * to it.
   */
  private ShellCommandHandler(ServerShell shell, byte unused) {
    this.shell = shell;
  }

  public final void printUsage(PrintStream out) {
    out.println("Executes a service of the server. Arguments: ':name ?-attribute value? ?value? ?< nested arguments >?' ..., ':in <file or url>' to upload, ':out <file>' to download.");
  }

  public final String execute(Shell shell, String command_name,
                              String[] arguments, PrintStream stream) {
    try {
      String args = null;
      Vector cmdArgs;
      // When the argument list parses to null, the service gets null XML arguments and no inputs
      // or outputs.
      if ((cmdArgs = ShellSyntax.parseArgs(arguments, 0)) != null) {
        this.shell.argsWriter.reset();
        this.applyArguments(this.shell.argsWriter, cmdArgs);
        args = this.shell.argsWriter.getText();
      }

      ServiceIo serviceInputs = new ServiceIo();
      this.collectArguments(shell, serviceInputs, cmdArgs);

      XmlElement reply;
      try {
        // Inputs and outputs gathered from the whole argument tree go with the call; the reply is
        // dumped to stream before its text is returned.
        reply = this.shell.session.execute(null, command_name, args,
                serviceInputs.inputs, serviceInputs.outputs);
      } catch (ServerClient.ExServer err) {
        throw err;
      } catch (Throwable throwable) {
        throw throwable;
      }

      TreeDumper dumper = new TreeDumper(stream);
      dumper.dump(reply);
      return reply.toString();
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Writes each call as an element with its attributes and value, recursing into nested calls
   * before closing the element. :in and :out calls, and everything nested under them, are skipped.
   */
  static void applyArguments(XmlWriter writer, Collection arguments) {
    if (arguments == null) {
      return;
    }
    Iterator iter = arguments.iterator();

    while (iter.hasNext()) {
      CommandCall arg = (CommandCall) iter.next();
      if (!(arg.name.equals("in"))) {
        if (!arg.name.equals("out")) {
          writer.writeElement(arg.name, arg.arguments, arg.path);
          applyArguments(writer, arg.options);
          writer.endElement();
        }
      }
    }
  }

  /**
   * Walks the tree depth first, including the options nested under :in and :out, so inputs and
   * outputs are added in the order they appear on the command line.
   */
  static void collectArguments(Shell shell,
                                ServiceIo serviceInputs, Collection arguments) {
    if (arguments == null) {
      return;
    }
    Iterator iterator = arguments.iterator();

    while (iterator.hasNext()) {
      CommandCall arg = (CommandCall) iterator.next();
      if (arg.name.equals("in")) {
        DataSource input = ServerShell.parseInput(shell, arg);
        serviceInputs.addInput(input);
      } else if (arg.name.equals("out")) {
        ReadableSource output = ServerShell.parseOutput(arg);
        serviceInputs.addOutput(output);
      }

      if (arg.options != null) {
        collectArguments(shell, serviceInputs, arg.options);
      }
    }
  }

  ShellCommandHandler(ServerShell shell) {
    this(shell, (byte) 0);
  }

  /**
   * Throws the given Throwable unchecked, so execute can pass on server and I/O errors without
   * declaring them.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
