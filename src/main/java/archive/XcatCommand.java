/*
 * Implements the xcat shell command. It fetches one asset's content by id through an asset.get
 * request, parses that content as XML and prints it as a tree. Exactly one argument is required.
 * Every failure, from the usage check to XML parsing, propagates unchanged through rethrow.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;

import java.io.PrintStream;
import java.io.StringReader;

public final class XcatCommand implements Command {
    private RequestFactory registry;

    public XcatCommand(final RequestFactory registry) {
        this.registry = registry;
    }

    public final void printUsage(final PrintStream out) {
        out.println("xcat: ");
        out.println("\tsynopsis:");
        out.println("\t\tDisplays the content of an (XML) asset using shell formatting.");
        out.println();
        out.println("\tusage:");
        out.println("\t\txcat <id>");
        out.println();
        out.println("\targuments:");
        out.println("\t\t-id  The identifier of an asset.");
    }

    public final String execute(final Shell shell, final String commandName, final String[] unparsedArgs, final PrintStream out) {
        try {
            // Only a single argument, the asset id, is accepted; this exception reaches the catch
            // below and is rethrown unchanged.
            if (unparsedArgs.length != 1) {
                throw new Exception("Invalid usage: expected 'xcat <id>'");
            }
            final StringXmlWriter w = XmlWriterPool.acquire();
            try {
                w.writeFullElement("id", null, unparsedArgs[0]);
                final ByteArrayCollector content = new ByteArrayCollector(1024);
                // The asset content is streamed into content through ContentCollector. The returned
                // element is not used.
                this.registry.createWithSource(null, "asset.get", w.getText(), null,
                        new ContentCollector(content), null);
                final XmlDoc xdoc = new XmlDoc();
                // The collected bytes are read as text and parsed as XML, so content that is not
                // XML makes parse throw.
                xdoc.parse(new StringReader(content.getText()));
                final TreeDumper dumper = new TreeDumper(out);
                dumper.dump(xdoc.root());
            } finally {
                // The pooled writer is returned in every case, including a failed request or a
                // failed parse.
                XmlWriterPool.release(w);
            }
            return null;
        }
        catch (Throwable t) {
            throw XcatCommand.<RuntimeException>rethrow(t);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
