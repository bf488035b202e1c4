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
				if (arguments == null || arguments.length < 2)
				{
					throw new Exception("Invalid number of arguments. Expected xmerge <doc 1> <doc 2> [..<doc N>]");
				}

				final String _xml = arguments[0];

				final XmlDoc _doc1 = new XmlDoc();
				try
				{
					_doc1.parse(new StringReader(_xml));
				}
				catch (final XmlDoc.ExParseError e)
				{
					e.setCommand("xmerge");
					e.setSource(_xml);
					throw e;
				}

				for (int i = 1; i < arguments.length; ++i)
				{
					final String _arg = arguments[i];
					final XmlDoc _toMerge = new XmlDoc();
					try
					{
						_toMerge.parse(new StringReader(_arg));
					}
					catch (final XmlDoc.ExParseError e)
					{
						e.setCommand("xmerge");
						e.setSource(_arg);
						throw e;
					}

					_doc1.root().copyFrom(_toMerge.root());
				}

				final String result = _doc1.toString();

				return result;
			}
			catch (final Throwable e)
			{
				final String trace = WorkerThread.callStackTrace();
				if (trace == null)
				{
					throw e;
				}
				throw new Exception(trace, e);
			}
			finally
			{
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
