package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Chunk data is a list of buffers, of which only the first length bytes count. Chunks order by
 * entry id, then by chunk id.
 */
public final class DataChunk implements Comparable
	{
	public DataChunk(final EntryHeader header, final long sequence)
		{
		this.header = header;
		this.id = sequence;
		this.chunks = null;
		this.length = 0;
		this.offset = 0;
		this.last = false;
		this.mode = 1;
		this.crcComputed = false;
		}

	public long id;
	public EntryHeader header;
	private List chunks;
	private int length;
	private int offset;
	private boolean last;
	private int mode;
	private long crc;
	private boolean crcComputed;

	/**
	 * Returns the header stored with this data chunk.
	 *
	 * @return The header stored with this data chunk.
	 */
	public final EntryHeader getHeader()
		{
		return this.header;
		}

	/**
	 * Returns the data chunk id.
	 *
	 * @return The data chunk id.
	 */
	public final long getId()
		{
		return this.id;
		}

	public final void setCrc(long crc)
		{
		this.crc = crc;
		this.crcComputed = true;
		}

	public final boolean hasChunks()
		{
		return this.chunks != null;
		}

	/**
	 * Returns the byte chunk.
	 *
	 * @return The byte chunk.
	 */
	public final List getChunks()
		{
		return this.chunks;
		}

	/**
	 * Returns the length of the data in the chunk.
	 *
	 * @return The length of the data in the chunk.
	 */
	public final int getLength()
		{
		return this.length;
		}

	/**
	 * Returns the starting offset of the data in the chunk.
	 *
	 * @return The starting offset of the data in the chunk.
	 */
	public final int getOffset()
		{
		return this.offset;
		}

	public final void setOffset(final int offset)
		{
		this.offset = offset;
		}

	public final int getMode()
		{
		return this.mode;
		}

	/**
	 * The copy shares the header but has no data, length 0 and no cached CRC.
	 */
	public final DataChunk copy()
		{
		final DataChunk d = new DataChunk(this.header, this.id);
		d.offset = this.offset;
		d.last = this.last;
		d.mode = this.mode;
		return d;
		}

	/**
	 * Sets a single data buffer.
	 */
	public final void setData(final int mode, final byte[] bytes, final int length)
		{
		setChunks(mode, toList(new byte[][] { bytes }), length);
		}

	public final void setChunks(final int mode, final List chunks, final int length)
		{
		this.mode = mode;
		this.chunks = chunks;
		this.length = length;
		this.crcComputed = false;
		}

	public final void setMode(final int mode, final int length)
		{
		this.mode = mode;
		this.length = length;
		}

	public final void writeChunk(final int mode, final byte[] input, final int offset, final int length)
		{
		// The mode argument is not used: data written here is always mode 1.
		this.mode = 1;
		// The list is reused only when the length matches. A fresh buffer of exactly length bytes
		// is stored each time.
		if (this.chunks == null || this.length != length)
			this.chunks = new ArrayList(1);

		this.chunks.clear();
		this.chunks.add(new byte[length]);

		this.length = length;
		this.crcComputed = false;
		System.arraycopy(input, offset, this.chunks.get(0), 0, length);
		}

	/**
	 * Whole buffers are skipped until start falls inside one. With buffers of 4 and 4, start 6
	 * reads from offset 2 of the second.
	 */
	public final void readChunk(final int start, final byte[] output, int offset, final int length)
		{
		int s = start;
		int index = 0;
		byte[] chunk = (byte[])this.chunks.get(index++);
		while (s >= chunk.length)
			{
			s -= chunk.length;
			chunk = (byte[])this.chunks.get(index++);
			}

		int remaining = length;
		int copied;
		while (remaining > 0)
			{
			copied = remaining;
			if (s + copied > chunk.length) copied = chunk.length - s;
			System.arraycopy(chunk, s, output, offset, copied);
			remaining -= copied;
			if (remaining > 0) //another chunk 
				{
				// Reading beyond the last buffer is an AssertionError, not an IOException.
				if (index == this.chunks.size())
					throw new AssertionError("Attempt to read past end of chunks");
				s = 0;
				offset += copied;
				chunk = (byte[])this.chunks.get(index++);
				}
			}


		}

	/**
	 * Only length bytes are written. Length 5 over buffers of 4 and 4 writes 4, then 1.
	 */
	public final void writeTo(final OutputStream stream) throws IOException
		{
		int remain = this.length;
		byte[] chunk;
		for (final Iterator it = this.chunks.iterator(); it.hasNext();)
			{
			chunk = (byte[])it.next();
			int size = remain;
			if (size > chunk.length) size = chunk.length;
			stream.write(chunk, 0, size);
			remain -= size;
			}
		}

	/**
	 * The CRC is computed once and then cached until the data changes, or set through setCrc. The
	 * given CRC32 is updated, not reset, so it must be fresh.
	 */
	public final long computeCrc(final CRC32 crc)
		{
		if (this.crcComputed) return this.crc;
		// Zero length returns 0 without caching or touching the CRC32.
		if (this.length == 0) return 0L;

		int remain = this.length;
		byte[] chunk;
		for (final Iterator it = this.chunks.iterator(); it.hasNext();)
			{
			chunk = (byte[])it.next();
			int size = remain;
			if (size > chunk.length) size = chunk.length;
			crc.update(chunk, 0, size);
			remain -= size;
			}
		this.crcComputed = true;
		this.crc = crc.getValue();
		return this.crc;
		}

	/**
	 * "First" means chunk id 0, whatever data it carries. Readers treat such a chunk as an entry
	 * start.
	 */
	public final boolean isFirst()
		{
		return this.id == 0L;
		}

	/**
	 * Returns true if this chunk is marked as the last chunk in the data block.
	 *
	 * @return True if this chunk is marked as the last chunk in the data block.
	 */
	public final boolean isLast()
		{
		return this.last;
		}

	public final boolean isComplete()
		{
		// Complete means id 0 and no data.
		if (!isFirst()) return false;
		return this.length == 0;
		}

	/**
	 * Marks this chunk as the last chunk in the data block.
	 *
	 * @param value True to mark this chunk as the last chunk in the data block.
	 */
	public final void setLast(final boolean value)
		{
		this.last = value;
		}

	/**
	 * Returns a string representation of this chunk.
	 *
	 * @return A string representation of this chunk.
	 */
	@Override
	public final String toString()
		{
		return new StringBuilder()
			.append("[E=").append(this.header.id).append(", ").append("ID=").append(this.id)
			.append("]: last=").append(this.last)
			.append(" length=").append(this.length)
			.toString();
		}

	@Override
	public final Object clone()
		{
		return copy();
		}

	/**
	 * Sorting keeps all chunks of one entry together, in sequence order.
	 */
	public final int compareTo(final Object object)
		{
		final DataChunk other = (DataChunk)object;

		int result = this.header.compareIds(other.header);
		if (result != 0) return result;

		if (this.id < other.id) return -1;
		if (this.id > other.id) return 1;
		return 0;
		}

	private static List toList(final byte[][] input)
		{
		if (input == null) return null;

		final List data = new ArrayList(input.length);
		for (byte[] i : input)
			data.add(i);

		return data;
		}
	}
