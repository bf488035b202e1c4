package archive;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a connection. It can report the progress of the next bytes written.
 */
public final class PacketOutputStream extends FilterOutputStream {
	private ProgressListener listener;
	private long pending;

	public PacketOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		if (listener != null) {
			pending -= len;
			// Phase 1 is the upload, as in the onUpdate(1, size) that starts it.
			listener.onProgress(1, len);
			if (pending <= 0)
				listener = null;
		}
	}

	/**
	 * Reports the progress of the next byteCount bytes to the listener.
	 */
	public final void reportProgress(ProgressListener listener, long byteCount, boolean flush) {
		this.listener = listener;
		this.pending = byteCount;
	}

	/**
	 * Stops reporting progress.
	 */
	public final void stopProgress() {
		listener = null;
	}
}
