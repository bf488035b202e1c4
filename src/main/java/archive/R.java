package archive;

import java.io.File;
import java.net.URL;

/**
 * Helper programs bundled with the client, under /bin/ on the class path.
 */
final class R {
	/**
	 * Runs the bundled program of the given name.
	 *
	 * @return Its exit code (index) and output (name), or null if no such program is bundled.
	 */
	static IndexedName runBundledBinary(String name, Object args) throws Exception {
		URL url = R.class.getResource("/bin/" + name);
		if (url == null || !url.getProtocol().equals("file"))
			return null;
		Process process = new ProcessBuilder(new File(url.toURI()).getPath()).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new IndexedName(process.waitFor(), output);
	}
}
