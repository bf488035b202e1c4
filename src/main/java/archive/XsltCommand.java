package archive;

import arc.shell.Shell;

import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies an XSL stylesheet to an XML document and returns the output.
 */
public final class XsltCommand implements Command {

	public final void printUsage(PrintStream out) {
		out.println("Transforms an XML document with an XSL stylesheet and returns the result. Usage: 'xslt <stylesheet> <xml>'."
				+ " The stylesheet is a URL (file:, http:, https:) or a file path; its includes and imports are resolved against it.");
	}

	public final String execute(Shell shell, String name, String[] args, PrintStream out) throws Exception {
		if (args == null || args.length != 2) {
			throw new Exception("Invalid number of arguments. Expected 'xslt <stylesheet> <xml>'");
		}

		// A name without a scheme is a file path.
		String stylesheet = args[0];
		if (stylesheet.indexOf(':') < 2) {
			stylesheet = new File(stylesheet).toURI().toString();
		}

		// The shell's loader, or a new one where the program set none.
		XslTransformerLoader loader = shell.transformerLoader != null ? shell.transformerLoader : new XslTransformerLoader();
		Transformer transformer = loader.load(stylesheet);

		StringWriter result = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(args[1])), new StreamResult(result));
		return result.toString();
	}
}
