/*
 * Maps file names and profile names to files in one configuration directory: the directory named
 * by a system property when it is set, otherwise a hidden folder in the user's home.
 */
package archive;

import java.io.File;

public final class ConfigLocator {

	private static File configDir() {

		String configPath = System.getProperty("arcitecta.config");
		
		if (configPath == null) {

			File home = new File(System.getProperty("user.home"));
			return new File(home, ".Arcitecta");
		} else {

			return new File(configPath);
		}

	}

	public final File resolveFile(String filename) {
		
		return new File(configDir(), filename);
		
	}
	
	public final ConfigStore propertiesFor(String profile) {

		// A null profile gives properties.xml; profile dev gives dev-properties.xml.
		File file = new File(configDir(), profile == null ? "properties.xml"
				: String.format("%s-properties.xml", profile));

		return new ConfigStore(file);
		
	}

}
