/*
 * Shell command that fetches an asset's content into a file in the temporary directory and opens
 * it with the desktop's default application. It sends one asset.get request to read the version,
 * whether content exists and the extension, then builds the file name from them. It sends the same
 * request again with a FileSink to write the content, and Desktop then opens the file.
 */
package archive;

import arc.shell.Shell;

import java.awt.Desktop;
import java.io.File;
import java.io.PrintStream;

public final class OpenCommand implements Command {
    /**
     * Resolved from java.io.tmpdir on first use and shared by every instance.
     */
    private static File tempDir;
    private RequestFactory session;

    public OpenCommand(RequestFactory session) {
        this.session = session;
    }

    public final void printUsage(PrintStream stream) {
        stream.println("open: ");
        stream.println("\tsynopsis:");
        stream.println("\t\tDownloads the given content, and opens using the default application - on the client.");
        stream.println();
        stream.println("\tusage:");
        stream.println("\t\topen <id>");
        stream.println();
        stream.println("\targuments:");
        stream.println("\t\tid        The identifier of an asset.");
    }

    public final String execute(Shell shell, String command, String[] args, PrintStream stream) {
        try {
            // Accepts either "<id>" or "-v <version> <id>"; any other argument count fails before
            // the desktop check.
            if (args == null || args.length != 1 && args.length != 3) throw new Exception("Invalid usage: expected 'open [-v <version>] <id>'");
            if (!Desktop.isDesktopSupported()) throw new Exception("The client operating system (" + System.getProperty("os.name") + ") does not support opening an asset.");
            // Without -v the request asks for version "0".
            String version = "0";
            String id;
            if (args.length == 3) {
                if (!args[0].equals("-v")) throw new Exception("Invalid usage: expected 'open [-v <version>] <id>'");
                version = args[1];
                id = args[2];
            } else {
                id = args[0];
            }
            StringXmlWriter writer = XmlWriterPool.acquire();
            try {
                writer.writeFullElement("id", new String[]{"version", version}, id);
                XmlElement response = session.createWithSource(null, "asset.get", writer.getText(), null, null, null);
                XmlElement content = response.selectOrCreate("asset/content", false);
                if (content == null) throw new Exception("The asset (id) " + id + " does not have content.");
                String assetVersion = response.selectString("asset/@version");
                String extension = content.selectString("type/@ext");
                if (tempDir == null) tempDir = new File(System.getProperty("java.io.tmpdir"));
                // For id 42, version 3 and extension pdf the file is asset-42-3.pdf; without an
                // extension there is no dot.
                String fileName = "asset-" + id + "-" + assetVersion;
                if (extension != null) fileName = fileName + "." + extension;
                File file = new File(tempDir, fileName);
                // Rejects a name whose canonical parent is not the temp directory, such as one
                // from an id containing a path separator.
                if (!tempDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) throw new Exception("Invalid content file name: " + fileName);
                session.createWithSource(null, "asset.get", writer.getText(), null, new FileSink(file), null);
                Desktop.getDesktop().open(file);
            } finally {
                // Returns the pooled writer even when a request or the open fails.
                XmlWriterPool.release(writer);
            }
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
