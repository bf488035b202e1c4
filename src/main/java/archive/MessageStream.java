package archive;

import java.io.IOException;

/**
 * The parts of a reply, read one after another from the connection.
 */
public interface MessageStream {
	/**
	 * @return The next part, or null when there is none.
	 */
	Content readContent();

	boolean hasMore();

	/**
	 * @return The number of parts after the last one read, Integer.MAX_VALUE if unknown.
	 */
	int getRemaining();

	/**
	 * Reads and discards every remaining part.
	 */
	void drain() throws IOException;

	/**
	 * @return Whether the connection closes after this reply.
	 */
	boolean isFinished();

	void setFinished(boolean finished);

	default Content next() {
		return readContent();
	}

	default boolean hasNext() {
		return hasMore();
	}

	default int attachmentCount() {
		return getRemaining();
	}

	default void close() throws IOException {
		drain();
	}

	default boolean closesConnection() {
		return isFinished();
	}
}
