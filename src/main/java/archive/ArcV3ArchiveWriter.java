package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Deflater;

public final class ArcV3ArchiveWriter extends ArchiveEntryWriter
	{
	public ArcV3ArchiveWriter(final OutputStream output, final int level, final String comment, final boolean foo)
		{
		this.chunkWriter = new ArchiveWriter(output, true);
		this.chunkWriter.comment = comment;

		int cpus = Runtime.getRuntime().availableProcessors();
		// At most 8 workers, and the ordering queue holds twice as many chunks.
		if (cpus > 8) cpus = 8;

		this.orderedQueue = new OrderedQueue(2 * cpus);
		this.orderedQueue.sink = this.chunkWriter;

		this.pipeline = new ThreadedPipeline(false);

		// Level NO_COMPRESSION skips the deflater entirely.
		if (level == Deflater.NO_COMPRESSION)
			this.pipeline.defaultFactory = PassThroughTransform.factory;
		else this.pipeline.defaultFactory = new DeflateTransformFactory(level);

		this.pipeline.setMaxWorkers(cpus);
		this.pipeline.sink = this.orderedQueue;

		this.started = false;
		this.currentEntry = null;
		// Entry data is cut into chunks of 65536 bytes.
		this.chunkSize = 64 * 1024;
		// Entry ids start at 1 and go up by one for each entry.
		this.nextId = 1L;

		}

	private ArchiveWriter chunkWriter;
	private boolean started;
	private ChunkOutputStream currentEntry;
	private int chunkSize;
	private long nextId;
	private ThreadedPipeline pipeline;
	private OrderedQueue orderedQueue;

	/**
	 * Create a new archive entry.
	 *
	 * @param type The entry mime type.
	 *
	 * @param name The entry name.
	 *
	 * @param size The entry size.
	 *
	 * @exception IOException If a problem occurs while writing to the underlying stream.
	 */
	@Override
	public final void beginEntry(final String type, final String name, final long size) throws IOException
		{
		// The header is written and the writer thread started on the first entry, not in the
		// constructor.
		if (!this.started)
			{
			this.chunkWriter.charset = Charset.forName("UTF8");
			this.chunkWriter.writeHeader(this.chunkWriter.comment);

			this.chunkWriter.writing = true;
			new Thread(new WriterTask(this.chunkWriter), "Archive Writer").start();
			this.started = true;
			}

		// Starting a new entry closes the previous one.
		if (this.currentEntry != null)
			{
			this.currentEntry.close();
			this.currentEntry = null;
			}

		final MimeTypeValue mimeType = type == null ? null : new MimeTypeValue(type);
		this.currentEntry = new ChunkOutputStream(new EntryHeader(this.nextId++, mimeType, name, size), this.chunkSize);
		this.currentEntry.setSink(this.pipeline);
		}

	/**
	 * Returns the current output stream to write entry data to, or <b>null</b>
	 * if no entry has been started.
	 *
	 * @return The current output stream, or <b>null</b> if no entry has been started.
	 */
	@Override
	public final OutputStream openStream()
		{
		return this.currentEntry;
		}

	/**
	 * Closes the current entry.
	 *
	 * @exception IOException If a problem occurs while writing to the underlying stream.
	 */
	@Override
	public final void close() throws IOException
		{
		if (this.currentEntry == null) return;
		this.currentEntry.close();
		this.currentEntry.getChunkCount();
		this.currentEntry = null;
		}

	/**
	 * Finishes this archive, by stopping the workers and finishing the writer.
	 * <p>
	 * The underlying {@link OutputStream} is not closed; it is owned by the caller.
	 */
	@Override
	public final void finish()
		{
		try
			{
			// Workers are stopped and joined before the queue is drained, so no chunk reaches it
			// later.
			if (this.pipeline.workers != null)
				{
				for (final TransformWorker worker : (List<TransformWorker>)this.pipeline.workers)
					{
					worker.finish();
					worker.awaitIdle();
					}
				this.pipeline.activeCount = 0;
				}

			// The chunk waiting at the next expected key is sent on with those that follow it in order.
			final DataChunk last = (DataChunk)this.orderedQueue.pending.get(this.orderedQueue.nextKey);
			if (last != null) this.orderedQueue.dispatch(last);
			this.orderedQueue.pending.clear();
			this.orderedQueue.nextKey = null;

			// A null writer marks the archive as already finished.
			if (this.chunkWriter == null) return;

			this.chunkWriter.finish();
			// A failure on the writer thread surfaces here.
			if (this.chunkWriter.failure != null) throw this.chunkWriter.failure;

			long totalBytes = this.chunkWriter.totalBytes;
			final long count = this.chunkWriter.entryCount;

			this.chunkWriter.indexWriter.flushPending();
			// Pending index data is flushed before the index header is written with the total
			// bytes and entry count.
			this.chunkWriter.indexWriter.writeHeader(totalBytes, count);

			this.chunkWriter = null;
			}
		catch (Throwable t)
			{
			// Checked exceptions escape without being declared.
			throw sneakyThrow(t);
			}
		}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		throw (T)thrown;
		}
	}
