/*
 * Shell command that sends a service request to a chosen peer. execute turns the first argument
 * into a Route, takes the service name and any remaining arguments, and hands them to a
 * ServiceExecutor built from the session.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

public final class PeerCommand implements Command {
    private final ServiceExecutor delegate;

    public final void printUsage(PrintStream stream) {
        stream.println("peer: ");
        stream.println("\tsynopsis:");
        stream.println("\t\tRequests service execution at a specified peer.");
        stream.println();
        stream.println("\tusage:");
        stream.println("\t\tpeer <route> <service> [<args>]");
        stream.println();
        stream.println("\targuments:");
        stream.println("\t\t<route>   'df' for distributed-first, 'da' or '*' for distributed-all, the unique identifier of the peer, or a qualified route (e.g. 1.2.3)");
        stream.println("\t\t<service> The service to execute.");
        stream.println("\t\t<args>    [optional] Service arguments.");
    }

    public final String execute(Shell shell, String command, String[] args, PrintStream stream) {
        try {
            if (args == null || args.length < 2) throw new Exception("Invalid usage: expected 'peer <route> <service> [<args>]'");
            String routeName = args[0];
            final Route route;
            // "df" and "da" match in any case, "*" only exactly; anything else is passed to Route
            // as a string.
            if (routeName.equalsIgnoreCase("df")) route = new Route(2); else if (!routeName.equalsIgnoreCase("da") && !routeName.equals("*")) {
                route = new Route(routeName);
            } else {
                route = new Route(3);
            }
            final String service = args[1];
            String[] serviceArgs;
            // Extra arguments are copied from index 2, so "peer df svc :a 1" gives service svc and
            // arguments [":a", "1"]; with none the executor gets null.
            if (args.length == 2) serviceArgs = null; else {
                serviceArgs = new String[args.length - 2];
                for (int i = 2; i < args.length; ++i) serviceArgs[i - 2] = args[i];
            }
            // The executor's result becomes this command's return value.
            return delegate.execute(shell, route, service, serviceArgs, stream);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public PeerCommand(RequestFactory session) {
        delegate = new ServiceExecutor(session);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
