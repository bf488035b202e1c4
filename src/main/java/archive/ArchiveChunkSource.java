package archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *  A resource backed by a data chunk of an archive. Offers a method for
 *  getting a stream that is fed through a chunk pipe.
 *
 *
 *  @see     ChunkPipeStream
 *
 */
public class ArchiveChunkSource implements ArchiveEntryInfo {

    private DataChunk  chunk;

    private ArchiveReader    reader;

    ChunkPipeStream pipe;

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

    public ArchiveChunkSource() {
    }

    /**
     *  Construct a resource.
     *
     */

    public ArchiveChunkSource(ArchiveReader reader, DataChunk chunk) {

        this.reader  = reader;

        this.chunk   = chunk;

        this.pipe = null;
    }

    //-------------------------------------------------------------------------
    //
    // INTERFACE: ArchiveEntryInfo
    //
    //-------------------------------------------------------------------------

    /**
     *  Get the resource name.
     *
     */

    public final String getName() {
        return chunk.getHeader().getName();
    }

    /**
     *  Get the resource size in bytes.
     *
     */

    public final long getSize() {
        return chunk.getHeader().getSize();
    }

    /**
     *  Gets a stream for reading the data of this entry. If the chunk is
     *  already complete an empty stream is returned, otherwise a pipe that
     *  is fed by a read task on the reader.
     *
     *@see ChunkPipeStream
     */

    public final  ArchiveInput getStream() {

    	if(chunk.isComplete()) {
    		return new EmptyChunkStream(0);
    	}

    	// The pipe must exist before the task is submitted, because feed and the error handler
    	// both reach it through this field.
    	pipe = new ChunkPipeStream(this, 4);

    	SchemaPrinter handler = new SchemaPrinter(this);

    	// The reader lock is taken here and released by ChunkReadTask in its finally block, so
    	// once the task is submitted it owns the lock.
    	reader.lock.acquire();

    	reader.runAsync(new ChunkReadTask(reader, chunk, handler));

    	return pipe;
    }

    /**
     *  Always false: a chunk source is never a directory.
     *
     */

    public final boolean isDirectory() {
    	return false;
    }

    /**
     *  Passes the chunk on to the open pipe, if there is one.
     *
     */

    public final void feed(DataChunk chunk) {
    	// Chunks fed before getStream has opened a pipe are dropped.
    	if(pipe != null) {
    		pipe.addChunk(chunk);
    	}
    }

    /**
     *  Reads a big-endian unsigned 16-bit value.
     *
     */

    public static int readUnsignedShort(DataInputStream stream) throws IOException {
        // Masking with 0xff stops a negative byte from sign-extending; bytes 0x12, 0x34 give
        // 0x1234 = 4660.
        return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }


} // ArchiveChunkSource
