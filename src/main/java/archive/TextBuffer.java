package archive;

/**
 * Text buffer.
 */
public final class TextBuffer implements CharSequence {
	/**
	 * Stays valid only while count is zero, since clear() keeps the array and appends overwrite
	 * from index 0.
	 */
	private char[] buf;
	private int count;
	private String cache;

	/**
	 * Create a new text buffer with an initial capacity of 64 characters.
	 */
	public TextBuffer() {
		this.buf = StringBufferPool.resizeChars(null, 64);
		this.count = 0;
		this.cache = null;
	}

	/**
	 * Create a new text buffer with an initial capacity of {@code blockSize} characters.
	 */
	public TextBuffer(int blockSize) {
		this.buf = StringBufferPool.resizeChars(null, blockSize);
		this.count = 0;
		this.cache = null;
	}
	
	/*
	 * Private constructor that copies from the given char array.
	 */
	private TextBuffer(char[] src, int srcOffset, int length) {
		this.buf = StringBufferPool.resizeChars(null, length);
		System.arraycopy(src, srcOffset, this.buf, 0, length);
		this.count = length;
		this.cache = null;
	}

	@Override
	public final synchronized String toString() {
		// The cached string is dropped by ensureCapacity, which every append calls before writing,
		// so it reflects the chars up to the last append.
		if (this.cache == null) {
			// An empty buffer is never cached, so the next append needs no invalidation.
			if (this.count == 0)
				return new String();
			this.cache = new String(this.buf, 0, this.count);
		}
		return this.cache;
	}

	@Override
	public final char charAt(int position) {
		// Both branches read the same chars, because the cache is built from buf[0, count).
		if (this.cache == null)
			return this.buf[position];
		return this.cache.charAt(position);
	}

	@Override
	public final int length() {
		if (this.cache == null)
			return this.count;
		return this.cache.length();
	}

	@Override
	public final synchronized CharSequence subSequence(int startIndex, int endIndex) {
		// Copies the range into a new buffer, so later appends here do not show in it; (2, 5)
		// copies 3 chars.
		return new TextBuffer(this.buf, startIndex, endIndex - startIndex);
	}

	/**
	 * Clear this buffer.
	 */
	public final synchronized void clear() {
		// Keep buf allocated, just reset the count and clear the cache.
		this.count = 0;
		this.cache = null;
	}

	public synchronized final void ensureCapacity(int minimumCapacity, int capacityIncreaseOnAlloc) {
		// Since we're growing the string, anything in cache is now invalid and we need to
		// discard it.
		if (this.cache != null) {
			this.cache = null;
		}
		if (this.buf.length < minimumCapacity) {
			// Grows past the minimum by the increment, e.g. 65 needed with 64 extra asks for 129,
			// so the next appends skip resizing.
			this.buf = StringBufferPool.resizeChars(this.buf, minimumCapacity + capacityIncreaseOnAlloc);
		}
	}

	/**
	 * Reuse this buffer with room for at least {@code size} characters and {@code count} of them
	 * in use.
	 */
	public final synchronized void reset(int size, int count) {
		this.cache = null;
		if (this.buf.length < size) {
			this.buf = StringBufferPool.resizeChars(this.buf, size);
		}
		this.count = count;
	}

	/**
	 * Append the given character.
	 */
	public final synchronized void append(char c) {
		// Increase the underlying char[] with blocks of 64 chars.
		ensureCapacity(this.count + 1, 64);
		this.buf[this.count] = c;
		this.count++;
	}

	/**
	 * Append the given string.
	 */
	public final synchronized void append(String s) {
		append(s, 64);
	}
	
	/**
	 * Append the given string, with the specified capactity increase for the underlying char[].
	 */
	public final synchronized void append(String s, int increaseChunkOfCharsOnMemPool) {
		if (s == null || s.length() == 0) {
			return;
		}
		// Must run before getChars, because it both drops the stale cache and makes room at index
		// count.
		ensureCapacity(length() + s.length(), increaseChunkOfCharsOnMemPool);
		s.getChars(0, s.length(), buf, this.count);
		this.count = this.count + s.length();
	}

	/**
	 * Append the given char[].
	 */
	public final synchronized void append(char[] chars, int start, int length) {
		// A null or empty array returns before start and length are used.
		if (chars == null || chars.length == 0) {
			return;
		}
		ensureCapacity(length() + length, 64);
		System.arraycopy(chars, start, this.buf, this.count, length);
		this.count = this.count + length;
	}
}
