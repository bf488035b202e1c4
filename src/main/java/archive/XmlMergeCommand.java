/*
 * Shell command that parses two or more XML texts given as arguments and copies each later
 * document's root into the first one's root, returning the result as a string. Parse errors are
 * tagged with the command name and the failing text.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.PrintStream;
import java.io.StringReader;

public final class XmlMergeCommand implements Command
{
	public final void printUsage(final PrintStream stream)
	{
		stream.println("Combines (merges) the output of two or more XML documents. E.g. 'xmerge <doc 1> <doc 2> [..<doc N>]'");
	}

	public final String execute(final Shell shell, final String command, final String[] arguments, final PrintStream response)
	{
		try
		{
			WorkerThread.pushCall("function", "xmerge");
			try
			{
				// Fewer than two arguments fails with an Exception, which the catch below handles
				// like any other failure.
				if (arguments == null || arguments.length < 2)
				{
					throw new Exception("Invalid number of arguments. Expected xmerge <doc 1> <doc 2> [..<doc N>]");
				}

				final String xml = arguments[0];

				final XmlDoc doc = new XmlDoc();
				try
				{
					doc.parse(new StringReader(xml));
				}
				catch (final XmlDoc.ExParseError e)
				{
					e.setCommand("xmerge");
					e.setSource(xml);
					throw e;
				}

				for (int i = 1; i < arguments.length; ++i)
				{
					final String arg = arguments[i];
					final XmlDoc toMerge = new XmlDoc();
					try
					{
						toMerge.parse(new StringReader(arg));
					}
					catch (final XmlDoc.ExParseError e)
					{
						e.setCommand("xmerge");
						e.setSource(arg);
						throw e;
					}

					doc.root().copyFrom(toMerge.root());
				}

				return doc.toString();
			}
			catch (final Throwable e)
			{
				// When a call trace is available it becomes the message of a new Exception with
				// the original as its cause; otherwise the original is rethrown unchanged.
				final String trace = WorkerThread.callStackTrace();
				if (trace == null)
				{
					throw e;
				}
				throw new Exception(trace, e);
			}
			finally
			{
				// Runs on success and failure alike, keeping pushCall and popCall paired.
				WorkerThread.popCall();
			}
		}
		catch (final Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
