package archive;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The program's settings: the root element of the file a ConfigStore reads, written back to that
 * file by saveSettings.
 */
public final class Settings {

	private static ConfigStore source;

	public static void setSource(ConfigStore store) {
		source = store;
	}

	public static XmlElement getSettings() {
		return source == null ? null : source.getConfig();
	}

	public static void saveSettings() throws IOException {
		source.file.getParentFile().mkdirs();
		Writer out = new FileWriter(source.file);
		try {
			out.write(getSettings().toString());
		} finally {
			out.close();
		}
	}
}
