package archive;

import arc.archive.ca.impl.io.ArchiveReader;

/**
 *  Reads the data of a chunk through an archive reader and passes every
 *  chunk on to the reader's sink. Errors are reported to the handler.
 *
 */
public final class ChunkReadTask implements Runnable {

    private ArchiveReader reader;

    private DataChunk chunk;

    private SchemaPrinter handler;

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

	ChunkReadTask(ArchiveReader reader, DataChunk chunk, SchemaPrinter handler) {

        this.reader       = reader;
        this.chunk = chunk;

        this.handler = handler;
    }

    //-------------------------------------------------------------------------
    //
    // INTERFACE: Runnable
    //
    //-------------------------------------------------------------------------

    public final void run() {

        try {

        	ArchiveReader owner = reader;

        DataChunk chunk = this.chunk;

        try {

            // The starting chunk is always loaded if needed and passed on before any following
            // chunk.
            if(!chunk.hasChunks()) {
            	// we need to load the data ourselves

            	owner.readChunkContent(chunk);
            }

            owner.chunkSink.accept(chunk);

            // Stops when the reader returns null or after passing on the last chunk, which is the
            // end marker the pipe closes on.
            while(true) {
            	chunk = owner.readNextChunk(ArchiveReader.ChunkDataAction.READ);
            	
                if(chunk == null) break;

                owner.chunkSink.accept(chunk);

                if(chunk.isLast()) {
                	break;
                }
            } // while
        } finally {
            // Releases the lock taken in ArchiveChunkSource.getStream, even when reading fails.
            owner.lock.release();
        }

        } catch(Throwable t) {
            // Any failure, including one from the lock release, goes to the handler, so a reader
            // blocked on the pipe throws instead of waiting.
            handler.reportError(t);
        }
    } // run()
} // ChunkReadTask
