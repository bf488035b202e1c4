package archive;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;

/** An interface which provides the usage documentation. This is
 * used for commands in the shell.
 */
public interface HelpProvider {
	/** What to print in a help.
	 * @param out   The output stream.
	 */
	void printUsage(PrintStream out)
		throws XmlDoc.ExInvalidPathSyntax,ExSyntaxError;
}
