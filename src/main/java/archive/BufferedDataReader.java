/*
 * Reads bytes from an InputStream, either straight from the source or through the package-visible
 * buffer when one is set. pos and count bound the unread window of the buffer, and available() is
 * count minus pos. readFully first drains that window, then reads the rest either directly or by
 * refilling the buffer, and throws EOFException if the source ends early.
 */
package archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BufferedDataReader
{
	public BufferedDataReader (InputStream source)
	{
		this.source = source;
		this.buffer = null;
		this.pos = 0;
		this.count = 0;
		this.totalRead = 0;
	}

	public final int available ()
	{
		return count - pos;
	}

	public final void clear ()
	{
		pos = 0;
		count = 0;
	}

	/**
	 * Copies at most len bytes from the unread window and advances pos past them; it returns 0
	 * when the window is empty. For example, with pos 2, count 10 and len 5 it copies
	 * buffer[2..6], sets pos to 7 and returns 5.
	 */
	private int readFromBuffer (byte[] b, int off, int len)
	{
		int left;
		left = available ();
		if (left == 0) return 0;

		int available;
		available = left;
		if (available > len) available = len;

		System.arraycopy (buffer, pos, b, off, available);
		pos += available;

		return available;
	}

	/**
	 * Refills only once the window is used up, so unread bytes are never overwritten; otherwise it
	 * returns count unchanged.
	 */
	int fillBuffer () throws IOException
	{
		if (pos < count) return count;
		count = source.read (buffer, 0, buffer.length);
		totalRead += count;
		pos = 0;
		return count;
	}

	/**
	 * Without a buffer, reportEOF selects between looping until len bytes arrive and making a
	 * single read whose result may be short or -1.
	 */
	public final int readFully (byte[] b, int off, int len, boolean reportEOF)
		throws IOException
	{
		if (buffer == null)
		{
			if (reportEOF)
			{
				int n;
				n = len;
				int count;
				while (n > 0)
				{
					count = source.read (b, off, n);
					if (count == -1) throw new EOFException ();
					n -= count;
					if (n == 0) break;
					off += count;
				}
				return len;
			}
			else
			{
				return source.read (b, off, len);
			}
		}

		int offset, length, totalLength;
		offset = off;
		length = readFromBuffer (b, offset, len);
		totalLength = len;
		len -= length;
		offset += length;
		while (len > 0)
		{
			// A remainder larger than the buffer skips the copy through it; with a 4096-byte
			// buffer and 10000 bytes still wanted, the source fills b directly.
			if (len > buffer.length)
			{
				length = source.read (b, offset, len);
				if (length == -1)
				{
					throw new EOFException
					(
						"Could not read " + totalLength + " byte(s) as expected"
					);
				}
			}
			else
			{
				if (fillBuffer () == -1)
				{
					throw new EOFException
					(
						"Could not read " + totalLength + " byte(s) as expected"
					);
				}
				length = readFromBuffer (b, offset, len);
			}
			len -= length;
			offset += length;
		}

		return totalLength;
	}

	public BufferedDataReader ()
	{
	}

	/**
	 * Null selects the unbuffered path in readFully.
	 */
	byte[] buffer;
	private long totalRead;

	int pos;
	private int count;

	private InputStream source;
}
