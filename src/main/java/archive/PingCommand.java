/*
 * Shell command that measures network bandwidth. execute parses an optional size and thread count,
 * runs a PingProbe with them through the ProbeRunner, and prints the returned XML tree with
 * TreeDumper.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

public final class PingCommand implements Command {
    private final ProbeRunner connection;

    public PingCommand(ProbeRunner connection) {
        this.connection = connection;
    }

    public final void printUsage(PrintStream stream) {
        stream.println("ping: ");
        stream.println("\tsynopsis:");
        stream.println("\t\tSends a packet of data to the server. Used to test network bandwidth.");
        stream.println();
        stream.println("\targuments:");
        stream.println("\t\t<size>   [optional] Size of data packet to send. Defaults to zero.");
        stream.println("\t\t<nbt>    [optional] The number of threads performing the ping. Each thread will send size/nbt bytes of data. Defaults to 1.");
    }

    public final String execute(Shell shell, String command, String[] args, PrintStream stream) {
        try {
            // Defaults used when args is null or short: size 0 and one thread.
            long size = 0;
            int threads = 1;
            if (args != null) {
                // Accepts at most two arguments: the size, then the thread count.
                if (args.length > 2) throw new Exception("unexpected arguments");
                if (args.length > 0) {
                    try {
                        size = Long.parseLong(args[0]);
                    } catch (Throwable e) {
                        // A parse failure is replaced by a message naming the bad text.
                        throw new Exception("Invalid 'size' value, expected integer, found: " + args[0]);
                    }
                    // Zero is allowed; only negative sizes fail.
                    if (size < 0) throw new Exception("Invalid 'size' value. Must be >= 0, found: " + size);
                }
                if (args.length >= 2) {
                    try {
                        threads = Integer.parseInt(args[1]);
                    } catch (Throwable e) {
                        throw new Exception("Invalid 'nb' value, expected integer, found: " + args[1]);
                    }
                    // Zero or negative thread counts fail, for example "ping 1024 0".
                    if (threads <= 0) throw new Exception("Invalid 'nb' value. Must be >= 1, found: " + threads);
                }
            }
            PingProbe probe = new PingProbe(size, threads);
            // The probe's result is cast to XmlElement, and TreeDumper writes it to the command's
            // stream.
            XmlElement result = (XmlElement) connection.runProbe(probe);
            TreeDumper dumper = new TreeDumper(stream);
            dumper.dump(result);
            return null;
        } catch (Throwable e) {
            // Validation errors and probe failures are rethrown unchanged.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
