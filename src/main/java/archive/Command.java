package archive;

import arc.file.matching.FileSystemCompiler$ExTerminated;
import arc.mf.client.ServerClient$ExNotConnected;
import arc.mf.client.ServerClient$ExServer;
import arc.shell.Shell;
import arc.shell.Shell$ExitHandler$ExExit;
import arc.xml.XmlDoc$ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

/** This interface represents a command that can be executed in the shell,
 * e.g. 'source'.
 */
public interface Command extends HelpProvider {
	/** 
	 * Run the command.
	 *
	 * @param shell  The current shell.
	 * @param name   The name of the command.
	 * @param params The parameters.
	 * @param out    The output stream.
	 * @return       The result, or null if no result is noted.
	 */
	String execute(
		Shell shell, 
		String name, 
		String[] params,
		PrintStream out)
			throws
			FileSystemCompiler$ExTerminated,
			ServerClient$ExNotConnected,ServerClient$ExServer,Shell$ExitHandler$ExExit,XmlDoc$ExInvalidPathSyntax,ExSyntaxError,IOException,NoSuchAlgorithmException,CertificateEncodingException;
}
