package archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * One part of a message: its MIME type and its data.
 */
public final class Content {
	/**
	 * The data, or null when there is none (or a sink has taken it over).
	 */
	public ArchiveInput stream;

	/**
	 * The MIME type of the data, or null.
	 */
	public final String type;

	/**
	 * 1 plain, 2 compressed for sending (the part is sent with flag bit 0), 3 received with flag
	 * bit 0.
	 */
	public final int kind;

	/**
	 * @param version The part format version; only 1 exists.
	 */
	public Content(int version, String type, ArchiveInput stream, int kind) throws IOException {
		this.type = type;
		this.kind = kind;
		if (kind == 2 && stream != null) {
			// Compressed in memory, so the size sent in the part header stays known.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				stream.transferTo(gzip);
			}
			stream.close();
			stream = new ByteArrayStream(bytes.toByteArray());
		}
		if (stream != null && type != null)
			stream.setMimeType(type);
		this.stream = stream;
	}

	/**
	 * @return The number of data bytes, or -1 if unknown.
	 */
	public final long size() {
		try {
			return stream == null ? 0 : stream.length();
		} catch (Throwable thrown) {
			throw Content.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * Reads and discards the rest of the data.
	 */
	public final void drain() throws IOException {
		if (stream != null)
			stream.finish();
	}

	/**
	 * Reads the rest of the data, then closes its stream.
	 */
	public final void close() throws IOException {
		if (stream == null)
			return;
		drain();
		stream.close();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
