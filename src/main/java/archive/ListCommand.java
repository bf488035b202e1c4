/*
 * Lists the current namespace by sending an asset.namespace.list request that asks only for asset
 * names. The request carries the namespace, the start index and, when given, a page size, and the
 * response is printed as a tree. Options are parsed by hand. An unknown option, a missing value or
 * a non-integer value raises an error before anything is sent.
 */
package archive;

import arc.shell.Shell;

import lombok.SneakyThrows;

import java.io.PrintStream;

/**
 *  Pretty print namespace elements, more or less like the 'ls' command in a
 *  Linux console.
 */
public final class ListCommand implements Command
{
	public ListCommand ( NamespaceSelector namespaceContext )
	{
		this.namespaceContext = namespaceContext;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("ls: ");
		out.println ("	synopsis:");
		out.println ("		Lists the contents of the current namespace/directory.");
		out.println ();
		out.println ("	usage:");
		out.println ("		ls [options]");
		out.println ();
		out.println ("	arguments:");
		out.println ("		-idx   [optional] The cursor position to start listing assets. Defaults to 1.");
		out.println ("		-size  [optional] The number of assets to list at a time. Defaults to 100.");
	}

	@SneakyThrows
	public final String execute (Shell shell, String name, String[] args, PrintStream out)
	{
		// A size of -1 means -size was not given, so no size element is written.
		int idx = 1, size = -1;

		if ( args != null )
		{
			for ( int i = 0; i < args.length; ++i )
			{
				String arg = args [i];

				if ( arg.equals ("-idx") )
				{
					// Steps to the option's value; reaching args.length means the value is
					// missing.
					i++;
					if ( i == args.length )
						throw new Exception ("Missing argument for -idx option");

					String sval = args [i];
					try
					{
						idx = Integer.parseInt (sval);
					}
					catch ( Throwable t )
					{
						throw new Exception ("Expected integer argument for -idx option. Found: " + sval);
					}

					// idx must be at least 1, so -idx 0 is rejected.
					if ( idx <= 0 ) throw new Exception ("Invalid idx. Must be greater than or equal to one.");
				}
				else if ( arg.equals ("-size") )
				{
					i++;
					if ( i == args.length )
						throw new Exception ("Missing argument for -size option");

					String sval = args [i];
					try
					{
						size = Integer.parseInt (sval);
					}
					catch ( Throwable t )
					{
						throw new Exception ("Expected integer argument for -size option. Found: " + sval);
					}

					// Zero is accepted and only negatives are rejected, so the -1 marker cannot be
					// passed in explicitly.
					if ( size < 0 )
						throw new Exception ("Invalid size. Must be greater than or equal to zero");
				}
				else
					throw new Exception ("Invalid argument: " + arg);
			}
		}

		String namespace = namespaceContext.namespace;

		/**
		 *  Fetch the assets in the current namespace from the server.
		 */
		XmlElement response;

		StringXmlWriter w = XmlWriterPool.acquire ();
		try
		{
			w.writeFullElement ("namespace", null, namespace);
			w.writeFullElement ("assets", null, "yes");
			w.writeIntElement ( "idx", idx );
			if ( size != -1 ) w.writeIntElement ( "size", size );
			// request the asset names only
			w.writeFullElement ( "action", null, "get-name" );

			// The writer's text is read here, inside the try, before the writer is returned to the
			// pool.
			response = namespaceContext.registry.createWithSource
			(
				null, "asset.namespace.list",
				w.getText (), null, null, null
			);
		}
		finally
		{
			XmlWriterPool.release (w);
		}

		TreeDumper dumper;
		dumper = new TreeDumper (out);
		dumper.dump (response);

		return null;
	}

	private NamespaceSelector namespaceContext;
}
