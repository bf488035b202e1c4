/*
 * Shell command that either describes the concurrent network transmission settings or tunes them.
 * execute validates up to two arguments and defaults to describe with a thread limit of 8.
 * describe prints the current default maximum chunks from ServiceRequest, while tune runs
 * ServiceRequest.runTask inside a probe on the ProbeRunner's session and then prints the new
 * default.
 */
package archive;

import arc.mf.client.ServiceRequest;
import arc.shell.Shell;

import java.io.PrintStream;

public final class NetworkCommand implements Command {
    private final ProbeRunner connection;

    public NetworkCommand(ProbeRunner connection) {
        this.connection = connection;
    }

    public final void printUsage(PrintStream stream) {
        stream.println("network: ");
        stream.println("\tsynopsis:");
        stream.println("\t\tTune or display information on the network.");
        stream.println();
        stream.println("\tusage:");
        stream.println("\t\tnetwork");
        stream.println();
        stream.println("\targuments:");
        stream.println("\t\toperation  [optional] One of [describe,tune]. Defaults to 'describe'. 'tune' will tune network tranmission.");
        stream.println("\t\t\ttune can take another argument specifying the maximum number of threads. If unspecified, defaults to 8.");
    }

    public final String execute(Shell shell, String command, String[] args, PrintStream stream) {
        try {
            // The shell passes null when there are no arguments.
            if (args == null) args = new String[0];
            // Only an operation and, for tune, a thread limit are accepted.
            if (args.length > 2) throw new Exception("Invalid number of arguments");
            String option = "describe";
            int maxThreads = 8;
            if (args.length > 0) {
                option = args[0];
                if (option.equals("describe")) {
                    if (args.length > 1) throw new Exception("Option 'describe' has no arguments.");
                } else if (option.equals("tune")) {
                    // With only "tune" given, maxThreads keeps its default of 8; a non-integer
                    // second argument is reported by its value.
                    if (args.length == 2) {
                        try {
                            maxThreads = Integer.parseInt(args[1]);
                        } catch (Throwable e) {
                            throw new Exception("Invalid tune upper limit: " + args[1]);
                        }
                    }
                } else throw new Exception("Invalid option: " + option);
            }
            if (option.equals("describe")) {
                stream.println("Network:");
                stream.println("  Concurrent Transmission");
                stream.println("     Threshold: 131072 byte(s)");
                stream.println("     Concurrent (max):\t" + ServiceRequest.getDefaultMaxChunks());
            } else if (option.equals("tune")) {
                // Tunes over the session the command runs in.
                final int max = maxThreads;
                // The lambda needs an effectively final value, hence the copy into max above; its
                // null result is ignored.
                connection.runProbe(session -> {
                    ServiceRequest.runTask(session, max, null);
                    return null;
                });
                // Reads the default again after runTask, so the printed value is the one left by
                // tuning.
                stream.println("Tuned: " + ServiceRequest.getDefaultMaxChunks() + " concurrent (max)");
            }
            return null;
        } catch (Throwable e) {
            // Any failure, including the usage errors built above, is rethrown unchanged without a
            // checked declaration.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
