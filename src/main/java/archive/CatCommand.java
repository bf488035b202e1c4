/*
 * Implements the shell's cat command. It checks the arguments, wraps the asset id in a small XML
 * request built on a pooled writer, and sends an asset.get request whose returned content goes to
 * an AssetPrinter. The printer decodes that content with the chosen charset, prints it to the
 * shell output and keeps the text, which execute returns.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Displays the content of an asset.
 *
 * <pre>
 * Usage:
 *    cat [-e <encoding>] <id>
 *
 * Arguments:
 *    id           The identifier of an asset.
 *    encoding     The character set name.
 * </pre>
 */
public final class CatCommand implements Command {

    private RequestFactory client;

    /**
     * Constructor.
     *
     * @param client Client used to send requests to the server.
     */
    public CatCommand (final RequestFactory client) {

        this.client = client;
    }

    public final void printUsage (final PrintStream out) {

        out.println ("cat: ");
        out.println ("\tsynopsis:");
        out.println ("\t\tDisplays the content of an asset.");
        out.println ();
        out.println ("\tusage:");
        out.println ("\t\tcat [-e <encoding>] <id>");
        out.println ();
        out.println ("\targuments:");
        out.println ("\t\tid        The identifier of an asset.");
        out.println ("\t\tencoding  The character set name.");
    }

    public final String execute (final Shell shell, final String command,
                                 final String[] arguments,
                                 final PrintStream out)

            throws Exception {

        // Only one or three arguments are valid: a bare id, or -e followed by a charset name and
        // the id.
        if ((arguments == null) || ((arguments.length != 1) && (arguments.length != 3))) {

            throw (new Exception (
                "Invalid usage: expected 'cat [-e <encoding>] <id>'"));
        }
        // UTF-8 is used unless -e overrides it.
        String encoding = "UTF-8";
        String id;
        if (arguments.length == 3) {

            if (arguments[0].equals ("-e")) {

                encoding = arguments[1];
                id = arguments[2];

            } else {

                throw (new Exception (
                    "Invalid usage: expected 'cat [-e <encoding>] <id>'"));
            }

        } else {

            id = arguments[0];
        }

        /* Create and send the request. */
        final StringXmlWriter xml = XmlWriterPool.acquire ();
        try {

            xml.writeFullElement ("id", null, id);
            AssetPrinter printer = new AssetPrinter (out, encoding);
            this.client.createWithSource (null, "asset.get", xml.getText (),
                                          null, printer, null);
            // Ends the line after the printed content.
            out.println ();
            // Null if the printer was never given content to read.
            return printer.content;

        } finally {

            // Returns the writer to the pool even when the request fails.
            XmlWriterPool.release (xml);
        }
    }
}
