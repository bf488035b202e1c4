package archive;

import arc.mf.client.ServerClient;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;

/**
 * Resolver that prints each consumed file on the supplied stream and then
 * delegates to the next resolver.
 */
public class LoggingConsumer implements ConstructResolver {

    private PrintStream out;
    private ConstructResolver next;

    /**
     * Constructor.
     */
    public LoggingConsumer (final PrintStream out, final ConstructResolver next) {

        this.out = out;
        this.next = next;
    }

    public final OutputSink resolve (final ProfileConstruct construct,
                                     final String assetPath,
                                     final ReferenceInfo info)

            throws ServerClient.ExNotConnected,
                XmlDocMaker.ExNoRootNode,
                ExSyntaxError {

        // Logged before delegating, so the line appears even if the next resolver throws.
        out.println (
            "Consume: " + assetPath + " [construct: " + construct.name +
            ", logical: " + info.logicalType + ", encapsulation: " +
            info.contentType + "]");
        // Without a next resolver the chain ends and no sink is returned.
        if (this.next != null) {

            return (this.next.resolve (construct, assetPath, info));

        } else {

            return null;
        }
    }

    /**
     * Constructor. Prints on System.out and ends the chain.
     */
    public LoggingConsumer () { this (System.out, null); }
}
