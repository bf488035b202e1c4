package archive;

import java.util.Iterator;
import java.util.Vector;

/**
 * The parts of one request, in the order they are sent.
 */
public final class Message {
	/**
	 * How many times the message has been sent.
	 */
	public int attempts;

	private final Vector contents = new Vector();

	public final void add(Content content) {
		contents.add(content);
	}

	public final int attempt() {
		return attempts;
	}

	public final Iterator contents() {
		return contents.iterator();
	}

	public final int count() {
		return contents.size();
	}

	/**
	 * Drops the parts once the message has been written.
	 */
	public final void release() {
		contents.clear();
	}
}
