package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * Writes the records of a v3 archive: the header, the chunks of each entry (on the writer thread,
 * WriterTask, in the order they are accepted), the table of contents blocks and the closing record.
 */
public class ArchiveWriter implements ChunkListener {
	public String comment;
	public Charset charset;
	public volatile boolean writing;
	public volatile Throwable failure;
	/** Bytes written so far, which is also the offset of the next record. */
	public long totalBytes;
	public long entryCount;
	public ChunkIndexWriter indexWriter;

	private OutputStream output;
	private boolean useCrc;
	private CRC32 crc = new CRC32();
	private LinkedList queue = new LinkedList();
	private boolean stopped;
	private long firstChunk;
	private byte[] head = new byte[64];

	public ArchiveWriter(OutputStream output, boolean useCrc) {
		this.output = output;
		this.useCrc = useCrc;
		this.indexWriter = new ChunkIndexWriter(this, 1000);
	}

	/**
	 * Magic, version 3, creation time, CRC flag and charset name. The v3 header has no place for
	 * the comment.
	 */
	public void writeHeader(String comment) throws IOException {
		byte[] name = charset.name().getBytes(charset);
		int n = ByteCodec.writeLong(head, 0, 132623518077183L);
		n = ByteCodec.writeInt(head, n, 3);
		n = ByteCodec.writeLong(head, n, System.currentTimeMillis());
		n = ByteCodec.writeBoolean(head, n, useCrc);
		n = ByteCodec.writeInt(head, n, name.length);
		writeBytes(head, 0, n);
		writeBytes(name, 0, name.length);
	}

	/**
	 * Queues the chunk for the writer thread.
	 */
	public synchronized void accept(DataChunk chunk) {
		queue.add(chunk);
		notifyAll();
	}

	/**
	 * The next chunk for the writer thread, or null once finish was called and all are written.
	 */
	synchronized DataChunk take() throws InterruptedException {
		while (queue.isEmpty()) {
			if (!writing)
				return null;
			wait();
		}
		return (DataChunk) queue.removeFirst();
	}

	synchronized void stopped() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Waits until the writer thread has written every queued chunk.
	 */
	public synchronized void finish() throws InterruptedException {
		writing = false;
		notifyAll();
		while (!stopped)
			wait();
	}

	/**
	 * Chunk 0 of an entry is a type 1 record (an empty entry has no other), a later chunk with data
	 * type 2, and the last chunk type 3. The last chunk adds the entry to the table of contents.
	 */
	void write(DataChunk chunk) throws IOException {
		EntryHeader entry = chunk.getHeader();
		long at = totalBytes;
		int length = chunk.hasChunks() ? chunk.getLength() : 0;
		int crcLength = useCrc ? 8 : 0;
		int n;
		if (chunk.getId() == 0L) {
			firstChunk = at;
			byte[] path = entry.getName().getBytes(charset);
			n = ByteCodec.writeInt(head, 0, 1);
			n = ByteCodec.writeInt(head, n, 44 + crcLength + path.length + length);
			n = ByteCodec.writeLong(head, n, entry.getId());
			n = ByteCodec.writeLong(head, n, 0L);
			n = ByteCodec.writeLong(head, n, entry.getSize());
			n = ByteCodec.writeInt(head, n, chunk.getMode());
			n = ByteCodec.writeInt(head, n, chunk.getOffset());
			n = ByteCodec.writeInt(head, n, path.length);
			if (useCrc)
				n = ByteCodec.writeLong(head, n, chunk.computeCrc(newCrc()));
			writeBytes(head, 0, n);
			writeBytes(path, 0, path.length);
		} else if (!chunk.isLast()) {
			n = ByteCodec.writeInt(head, 0, 2);
			n = ByteCodec.writeInt(head, n, 32 + crcLength + length);
			n = ByteCodec.writeLong(head, n, entry.getId());
			n = ByteCodec.writeLong(head, n, chunk.getId());
			n = ByteCodec.writeInt(head, n, chunk.getMode());
			n = ByteCodec.writeInt(head, n, chunk.getOffset());
			if (useCrc)
				n = ByteCodec.writeLong(head, n, chunk.computeCrc(newCrc()));
			writeBytes(head, 0, n);
		} else {
			n = ByteCodec.writeInt(head, 0, 3);
			n = ByteCodec.writeInt(head, n, 24);
			n = ByteCodec.writeLong(head, n, entry.getId());
			n = ByteCodec.writeLong(head, n, chunk.getId());
			writeBytes(head, 0, n);
		}
		if (length > 0) {
			chunk.writeTo(output);
			totalBytes += length;
		}
		if (chunk.isLast()) {
			entryCount++;
			indexWriter.enqueue(entry, at, firstChunk, entry.getSize());
		}
	}

	private CRC32 newCrc() {
		crc.reset();
		return crc;
	}

	/**
	 * Writes the head of a table of contents block (type 4) and returns its offset.
	 */
	public long writeMarker(int count, int byteSize, long prev) throws IOException {
		long at = totalBytes;
		int n = ByteCodec.writeInt(head, 0, 4);
		n = ByteCodec.writeInt(head, n, 20 + byteSize);
		n = ByteCodec.writeLong(head, n, prev);
		n = ByteCodec.writeInt(head, n, count);
		writeBytes(head, 0, n);
		return at;
	}

	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
		output.write(bytes, offset, length);
		totalBytes += length;
	}

	/**
	 * Writes the closing record (type 5) with the given body, and flushes.
	 */
	public void writeRaw(byte[] bytes, int offset, int length) throws IOException {
		int n = ByteCodec.writeInt(head, 0, 5);
		n = ByteCodec.writeInt(head, n, 8 + length);
		writeBytes(head, 0, n);
		writeBytes(bytes, offset, length);
		output.flush();
	}

	/**
	 * A one-way digest of the text: the SHA-256 of its UTF-8 bytes, in lower-case hex.
	 */
	public static String encrypt(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Throwable thrown) {
			throw new RuntimeException(thrown);
		}
	}
}
