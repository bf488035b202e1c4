/*
 * Loads an XML properties document from a file on the first getConfig and caches it. A missing,
 * unreadable, empty or unparsable file yields a new empty properties root instead of an error;
 * parse failures are printed to standard error.
 */
package archive;

import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class ConfigStore {
	
	public final File file;
	private XmlElement config;

	public ConfigStore(File file) {

		this.file = file;

	}

	public final XmlElement getConfig() {

		// Loaded once; later changes to the file are not seen by this instance.
		if (config == null) {
			config = load(file);
		}

		return config;

	}

	private XmlElement load(File file) {

		try {
			if (file.canRead() && file.length() > 0) {
				return parse(file);
			}
		} catch (Throwable t) {
			System.err.println(String.format(
					"Failed to read configuration from file %s: %s", file, t));
		}
		
		// new config
		return new XmlElement("properties");
	}

	private static XmlElement parse(File file)
					throws XmlDoc.ExParseError,
					IOException,
					ParserConfigurationException,
					SAXException {

		FileInputStream in = new FileInputStream(file);
		// The stream is closed even when parsing throws.
		try {
			XmlDoc doc = new XmlDoc();
			doc.parse(new InputStreamReader(in));
			return doc.root();
		} finally {
			in.close();
		}
	}

}
