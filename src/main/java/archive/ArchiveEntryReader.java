/*
 * Reads archive entries by pushing the chunks that ArchiveReader reads into a ThreadedPipeline.
 * The pipeline's output goes to an OrderedQueue, which passes chunks to an HttpResponseParser that
 * feeds them to the entry currently open. nextEntry finds the next chunk with id 0 (an entry
 * start), jumping through the table of contents when one exists and otherwise skipping chunk
 * content. Before an entry is read, expectEntry tells the ordering queue which entry id to expect.
 * position is the index of the last entry handed out, or -1 before any.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.archive.ca.impl.io.ArchiveReader.ChunkDataAction;

import java.nio.charset.Charset;

public final class ArchiveEntryReader extends Archive
	{
	public ArchiveEntryReader(final ArchiveInput input, final boolean foo)
		{
		this.reader = new ArchiveReader(input, 132623518077183L, 3);

		this.pipeline = null;
		this.initialized = false;
		this.currentEntry = null;
		// -1 means no entry has been read yet, so getEntryCount reports 0 at that point.
		this.position = -1L;

		initialize();
		}

	private void initialize()
		{
		// Only the first call builds the pipeline; later calls return at once, including the one
		// rewind() makes.
		if (this.initialized) return;

		int cpus = Runtime.getRuntime().availableProcessors();
		if (cpus > 8) cpus = 8;

		// cpus is capped at 8, so the queue holds at most 16 chunks; for example, 4 processors
		// give a capacity of 8.
		this.orderedQueue = new OrderedQueue(2 * cpus);
		this.orderedQueue.sink = new HttpResponseParser(this);

		this.pipeline = new ThreadedPipeline(true);
		this.pipeline.sink = this.orderedQueue;

		this.reader.chunkSink = this.pipeline;

		this.reader.charset = Charset.forName("UTF8");
		// The header is read with true only when reading starts at offset zero, the same argument
		// rewind passes.
		if (this.reader.startOffset == 0L) this.reader.readHeader(true);
		else this.reader.readHeader(false);

		this.initialized = true;
		}

	private ArchiveReader reader;
	private ThreadedPipeline pipeline;
	private boolean initialized;
	/**
	 * Package-private so that HttpResponseParser can feed incoming chunks to the open entry.
	 */
	ArchiveChunkSource currentEntry;
	private long position;
	private OrderedQueue orderedQueue;

	@Override
	public final boolean rewind()
		{
		if (this.reader.rewind())
			{
			initialize();
			// Back at the start of the file: the header is read again, and no entry has been read.
			this.reader.readHeader(true);
			this.position = -1L;
			return true;
			}
		return false;
		}

	@Override
	public final long getEntryCount()
		{
		return this.position + 1L;
		}

	@Override
	public final ArchiveEntryInfo nextEntry(final boolean skip)
		{
		initialize();

		DataChunk chunk = null;
		chunk = this.reader.readChunk(ChunkDataAction.NOTHING);
		if (chunk == null) return null;

		// A chunk with a nonzero id lies inside an entry, for example when the previous entry was
		// not read to its end.
		if (!chunk.isFirst())
			{
			final BlockIndex index = this.reader.readToc();
			if (index != null)
				{
				// Looks up the next entry by number: after two entries, position is 1, so entry 2
				// is requested.
				final BlockRef block = index.findBlock(this.position + 1L);
				if (block == null) return null;

				expectEntry(block.source.getId());
				this.reader.seek(block.firstChunkOffset);
				chunk = this.reader.readChunk(ChunkDataAction.NOTHING);
				if (chunk == null) return null;
				}
			else
				while (!chunk.isFirst())
					{
					// With no table of contents, chunks are skipped one at a time until an entry
					// start; reaching the end returns null.
					this.reader.skipChunkContent(chunk, true);

					chunk = this.reader.readChunk(ChunkDataAction.NOTHING);
					if (chunk == null) return null;
					}
			}

		// The ordering queue is told which entry comes next, as entry ids may skip (an empty entry
		// sends no chunks).
		expectEntry(chunk.getHeader().getId());
		this.currentEntry = new ArchiveChunkSource(this.reader, chunk);
		this.position++;
		return this.currentEntry;
		}

	private void expectEntry(final long entryId)
		{
		// A chunk with sequence -1 and a header holding only the id acts as a marker, not as data.
		final DataChunk cmd = new DataChunk(new EntryHeader(entryId, null, null, 0L), -1L);
		// The reader lock is held around the push and released in finally, even if accept throws.
		this.reader.lock.acquire();
		try
			{
			this.reader.chunkSink.accept(cmd);
			}
		finally
			{
			this.reader.lock.release();
			}
		}

	@Override
	public final ArchiveEntryInfo seekEntry(final long index)
		{
		initialize();

		// When the wanted index is the next entry, a sequential read replaces the index lookup.
		if (this.position == index - 1L) return nextEntry(false);

		final BlockIndex bt = this.reader.readToc();
		// Without a table of contents, the generic seek of the superclass is used.
		if (bt == null) return super.seekEntry(index);

		final BlockRef block = bt.findBlock(index);
		if (block == null) return null;

		expectEntry(block.source.getId());
		this.reader.seek(block.firstChunkOffset);

		DataChunk chunk = this.reader.readChunk(ChunkDataAction.NOTHING);
		if (chunk == null) return null;
		this.currentEntry = new ArchiveChunkSource(this.reader, chunk);
		// Setting position to index lets a later nextEntry continue at index + 1.
		this.position = index;
		return this.currentEntry;
		}

	@Override
	public final FileRecord[] listEntries(final ExecContext xc)
		{
		// Listing starts from the first entry, so the reader rewinds once any entry has been read;
		// if rewinding fails, the result is null.
		if (this.position != -1L)
			if (!rewind()) return null;

		return super.listEntries(xc);
		}
	}
