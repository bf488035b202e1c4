/*
 * Keeps a shared list of archive format handlers and chooses one by MIME type. register appends a
 * handler, and open scans the list in registration order and hands the input to the first handler
 * that matches.
 */
package arc.archive;

import archive.ArchiveFormat;
import archive.ArchiveInput;
import archive.Archive;
import archive.MimeType;

import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * A place for registering archive handlers.
 * 
 */
public final class ArchiveRegistry {

	public static String compressionLevelKey = "compression-level";

	private static List handlers = new Vector();

	public static void register(ArchiveFormat handler) {

		handlers.add(handler);
	}

	@SneakyThrows
	public static Archive open(ArchiveInput in, MimeType withMT) {

		// Get the handler
		ArchiveFormat af = null;
		// A handler matches when one of its getMimeTypes strings equals withMT's text. Handlers
		// that return null are skipped. If none match, an Exception escapes undeclared through
		// @SneakyThrows.
		for (int i = 0; i < handlers.size(); i++) {
			ArchiveFormat h = (ArchiveFormat) handlers.get(i);
			String[] types = h.getMimeTypes();
			if (types != null) {
				for (int j = 0; j < types.length; j++) {
					if (types[j].equals(withMT.getText())) {
						af = h;
						break;
					}
				}
			}

			if (af != null)
				break;
		}

		// Create the archive
		if (af != null) {

			return af.openArchive(in, withMT, 1);
		}

		throw new Exception("The archive type '" + withMT.getText() + "' is not supported)");
	}
}
