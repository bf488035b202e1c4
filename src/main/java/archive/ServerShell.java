/*
 * Builds a command shell over a server session: it loads the server's services and registers each
 * one by name against a single shared ShellCommandHandler. It also turns the :in and :out
 * arguments of a command into upload sources and download targets. Relative file: URIs are
 * resolved against the current path, and an :in argument may read a shell variable instead of a
 * file.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;
import java.util.Collection;

public final class ServerShell extends Shell {
  AbstractServerSession session;
  /**
   * Buffer that is reset and reused to hold the XML arguments of every command run through this
   * shell.
   */
  StringXmlWriter argsWriter = new StringXmlWriter((byte) 0);

  public ServerShell(ServerSession session, PrintStream stream)
          throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    super(stream);
    this.session = session;
    RemoteServer server = session.server;
    // Services are loaded before the loop so that getServices lists every command to register.
    server.loadServices(session, false);
    ShellCommandHandler handler = new ShellCommandHandler(this);
    for (ServerServiceInfo info : (Collection<ServerServiceInfo>) server.getServices()) {
      registerCommand(info.name, handler);
    }
  }

  /**
   * shell may be null, in which case no variable lookup is done and the text is always opened as a
   * file or URL.
   */
  public static DataSource parseInput(Shell shell, CommandCall call) {
    try {
      DataSource dataSource;
      if (call.name.equals("in")) {
        if (call.path == null) {
          throw new Exception("Missing :in argument");
        }
        String content = call.path;

        String variableValue = null;
        if (shell != null) {
          // A value of the form variable:/name reads the shell variable called name; for example,
          // variable:/notes looks up notes. A null result falls through to opening the text as a
          // file or URL.
          if (content.startsWith("variable:/")) {
            variableValue = shell.getVariable(content.substring("variable:/".length()));
          }
        }

        if (variableValue == null) {
          dataSource = ServerClient.openInput(
                  ServerShell.resolveFileUri(content));
        } else {
          // Variable text is sent as a plain-text body instead of opening a file.
          dataSource = new ContentBody("text/plain", variableValue);
        }
      } else {
        throw new Exception("Not an input argument.");
      }

      // Only the first qualifier is examined.
      String[] callArguments = call.arguments;
      // A type qualifier sets the data source's type from the value that follows it; any other
      // qualifier name is rejected.
      if (callArguments != null && 0 < callArguments.length) {
        String param;
        if ((param = callArguments[0]).equals("type")) {
          dataSource.type = callArguments[1];
        } else {
          throw new Exception(
                  "Unknown qualifier '-" + param + "' for " + "input"
                          + " (:" + "in" + ") argument. Expected '-type' only.");
        }
      }

      return dataSource;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Returns the path unchanged when it is not a file: URI, is already file:/, has no current path
   * to resolve against, or has another colon after file:. Otherwise the part after file: is joined
   * to the directory of the current path and normalized for . and .. segments; for example,
   * file:data/x with current /home/u/run.tcl uses /home/u as the base. A resolved result always
   * starts with file:/.
   */
  private static String resolveFileUri(String path) {
    if (!path.startsWith("file:")) {
      return path;
    }
    if (path.startsWith("file:/")) {
      return path;
    }
    String current = PathStack.current().resolveCurrent();
    if (current == null) {
      return path;
    }
    String relativePart = path.substring(5);
    // 58 is the colon character; a colon after file: marks a form this method leaves alone.
    int colonIndex = relativePart.indexOf(58);
    if (colonIndex != -1) {
      return path;
    }
    String parentDir;
    int lastSlash = current.lastIndexOf("/");
    // A current path with no slash gives no parent directory, so the relative part is joined to
    // null.
    if (lastSlash == -1) {
      parentDir = null;
    } else {
      parentDir = current.substring(0, lastSlash);
    }
    String resolved = PathNormalizer.joinPath(parentDir, relativePart, "/");
    resolved = PathNormalizer.normalizePath(resolved, "/",
            ".", "..");
    return "file:" + (resolved.startsWith("/") ? resolved : "/" + resolved);
  }

  /**
   * Qualifiers come in name-value pairs, and each value is parsed as a boolean. The defaults are
   * no decompression, overwrite on and read-only off.
   */
  public static ReadableSource parseOutput(CommandCall call) {
    try {
      if (call.name.equals("out")) {
        if (call.path == null) {
          throw new Exception("Missing :out argument");
        }
        boolean decompress = false;
        boolean overwrite = true;
        boolean readOnly = false;

        String[] argArray = call.arguments;
        if (argArray != null) {
          for (int i = 0; i < argArray.length; ++i) {
            String arg;
            if ((arg = argArray[i]).equals("decompress")) {
              decompress = BooleanOptionType.parseBoolean(argArray[++i]);
            } else if (arg.equals("overwrite")) {
              overwrite = BooleanOptionType.parseBoolean(argArray[++i]);
            } else if (arg.equals("readonly")) {
              readOnly = BooleanOptionType.parseBoolean(argArray[++i]);
            } else {
              throw new Exception(
                      "Unknown qualifier '-" + arg + "' for " + "output" + " (:" + "out" + ") argument. Expected '-decompress', '-overwrite' or '-readonly'.");
            }
          }
        }

        // overwrite and readonly reach only the decompressing output; a plain output receives just
        // the resolved path.
        if (decompress) {
          return ServerClient.openDecompressOutput(
                  ServerShell.resolveFileUri(call.path), overwrite, readOnly);
        }
        return ServerClient.openOutput(
                ServerShell.resolveFileUri(call.path));
      } else {
        throw new Exception("Not an output");
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Throws the given Throwable unchecked, so the checked exceptions raised while parsing reach the
   * caller unwrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
