/*
 * Creates a namespace by sending an asset.namespace.create request with an absolute, normalized
 * path. A name that does not start with "/" is joined to the current namespace, so "b" under "/a"
 * becomes "/a/b". The path is then normalized with "/" as the separator and "." and ".." as the
 * current and parent markers.
 */
package archive;

import arc.shell.Shell;

import lombok.SneakyThrows;

import java.io.PrintStream;

/**
 *  Create namespaces
 */
public final class MakeNamespaceCommand implements Command
{
	public MakeNamespaceCommand ( NamespaceSelector namespaceContext )
	{
		this.namespaceContext = namespaceContext;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("mkns: ");
		out.println ("	synopsis:");
		out.println ("		Creates a namespace in the current namespace/directory.");
		out.println ();
		out.println ("	usage:");
		out.println ("		mkns <name>");
		out.println ();
		out.println ("	arguments:");
		out.println ("		<name> The name of the namespace.");
	}

	@SneakyThrows
	public final String execute (Shell shell, String name, String[] args, PrintStream out)
	{
		String namespace = null;

		// Each argument overwrites the last, so only the final one counts: "mkns a b" creates b.
		if ( args != null )
		{
			for ( int i = 0; i < args.length; ++i )
			{
				String arg = args [i];
				namespace = arg;
			}
		}

		// Null or empty args leave namespace null and end in this error.
		if ( namespace == null )
			throw new Exception ("Missing namespace name");

		// makes the namespace an absolute path
		if ( !namespace.startsWith ("/") )
		{
			namespace = namespaceContext.namespace + "/" + namespace;
		}
		namespace = PathNormalizer.normalizePath (namespace, "/", ".", ".." );

		// The writer is returned to the pool in finally, even if the request fails.
		StringXmlWriter w = XmlWriterPool.acquire ();
		try
		{
			w.writeFullElement ("namespace", null, namespace);

			namespaceContext.registry.createWithSource
			(
				null, "asset.namespace.create",
				w.getText (), null, null, null
			);
		}
		finally
		{
			XmlWriterPool.release (w);
		}

		return null;
	}

	private NamespaceSelector namespaceContext;
}
