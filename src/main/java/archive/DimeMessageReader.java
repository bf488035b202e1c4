package archive;

import arc.message.DimeRecord;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the parts of a reply sent as DIME records. The number of parts is not known in advance.
 */
public final class DimeMessageReader implements MessageStream {
	private final DataInputStream input;
	private DimeRecord current;
	private boolean finished;

	public DimeMessageReader(DataInputStream input) {
		this.input = input;
	}

	public final Content readContent() {
		try {
			if (!hasMore())
				return null;
			if (current != null)
				current.drain();
			current = new DimeRecord(input);
			return new Content(1, current.getType(), current, 1);
		} catch (Throwable thrown) {
			throw DimeMessageReader.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * True until the record that ends the message has been read.
	 */
	public final boolean hasMore() {
		return current == null || !current.getMessageEnd();
	}

	public final int getRemaining() {
		return Integer.MAX_VALUE;
	}

	public final void drain() throws IOException {
		Content content;
		while ((content = readContent()) != null)
			content.close();
		if (current != null)
			current.drain();
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
