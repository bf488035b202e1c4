/*
 * Wraps an ArchiveInput and reports each read that returns data to a ProgressListener, with phase
 * 1 or 2 chosen by the upload flag. The other methods pass straight through to the wrapped data,
 * and close closes it.
 */
package archive;

import java.io.IOException;

/**
 * Data whose reads are reported to a progress listener: phase 1 for an upload, 2 for a download.
 */
public final class MonitoredData extends ArchiveInput {
	private final ProgressListener listener;
	private final ArchiveInput data;
	private final boolean upload;

	public MonitoredData(ProgressListener listener, ArchiveInput data, boolean upload) {
		this.listener = listener;
		this.data = data;
		this.upload = upload;
	}

	public final int read() throws IOException {
		int b = data.read();
		// End of data (-1) reports nothing; a single byte counts as 1.
		if (b != -1)
			listener.onProgress(upload ? 1 : 2, 1);
		return b;
	}

	public final int read(byte[] buffer, int offset, int count) throws IOException {
		int n = data.read(buffer, offset, count);
		// Only positive counts are reported; a 0 or -1 result is not.
		if (n > 0)
			listener.onProgress(upload ? 1 : 2, n);
		return n;
	}

	public final int available() throws IOException {
		return data.available();
	}

	public final long length() throws IOException {
		return data.length();
	}

	public final long remaining() {
		return data.remaining();
	}

	public final String mimeType() {
		return data.mimeType();
	}

	public final void close() throws IOException {
		data.close();
	}
}
