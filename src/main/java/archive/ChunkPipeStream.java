package archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 *  A specialized non-seekable stream for reading the data of a
 *  resource.
 *
 *
 *  @see     ArchiveChunkSource
 *
 */
public final class ChunkPipeStream extends ArchiveInput implements ChunkConsumer {

    //-------------------------------------------------------------------------
    //
    // MEMBER VARIABLES:
    //
    //-------------------------------------------------------------------------

    private ArchiveChunkSource owner;

    private long      position;

    private List      chunks;

    private int       offset;

    private byte[]    byteBuf;

    private Throwable  error;

    private boolean   closed;

    private int capacity;

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

    public ChunkPipeStream(ArchiveChunkSource owner, int capacity) {
        this.owner    = owner;
        this.position = 0;
        this.chunks   = new LinkedList();
        this.offset   = 0;
        this.byteBuf  = new byte[1];
        this.error    = null;
        this.closed   = false;
        
        // The queue holds at most four chunks, and addChunk blocks the producer beyond that.
        this.capacity = 4;
    }

    //-------------------------------------------------------------------------
    //
    // INTERFACE: ArchiveInput
    //
    //-------------------------------------------------------------------------

    /**
     *  Gets the remaining byte count of this stream or -1 if unknowable.
     *
     */

    @Override
    public final long remaining() {

		if(closed) return 0;

        long size = owner.getSize();

        if(size == -1) return -1;

        return size - position;
    }

    /**
     *  Gets the total size in bytes or -1 if unknowable.
     *
     *@see ArchiveChunkSource#getSize
     *
     */

    @Override
    public final long length() {
        return owner.getSize();
    }

    /**
     *  Reads a single byte from the stream, blocking until it's received.
     *
     */

    @Override
    public final int read() throws IOException {
        int r;

        r = read(byteBuf,0,1);

        while(r == 0) {
           r = read(byteBuf,0,1);
        }

        if(r == -1) { return -1; }

        r = byteBuf[0];

        // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 and leaves -1 to mean
        // only end of stream.
        if(r < 0)   { return r + 256;  }

        return r;
    }

    /**
     *  Reads a contiguous sequence of bytes from the stream, blocking until it's
     *  received.
     *
     */

    @Override
    public final synchronized int read(byte[] buffer, int index, int len) throws IOException {
        // Once closed, whether by close() or by the terminating chunk, every read reports end of
        // stream.
        if(closed) {
             return -1;
        }

        int remaining = len;

        int result    = 0;

        while(remaining > 0) {
            // request failed somehow.

            if(error != null) throw new IOException(error);

            DataChunk chunk = null;

            while(chunks.isEmpty()) {

            	// Being closed while waiting on an empty queue throws EOFException rather than
            	// returning -1.
            	if(closed) {
            		throw new EOFException();
            	}

            	if(error != null) {
                   throw new IOException(error);
                }

                // return what has been read so far rather than block

                if(result > 0) {
                    return result;
                }

            	try {
                   // wait releases the monitor so addChunk, setError and close can run; each of
                   // them calls notifyAll.
                   wait();
                } catch(Throwable t) {
                }
            }

            chunk = (DataChunk) chunks.get(0);

            // we've hit a terminating boundary
            
            if(chunk.isLast()) {
            	chunks.remove(0);
            	// The last chunk carries no data. Bytes already copied are returned first, and
            	// the next call returns -1.
            	closed = true;
            	
            	if(result == 0) {
                    return -1;
                }
            	
            	return result;
            }

            int  copy  = remaining;

            // offset is how far earlier reads got into the head chunk. With length 100, offset 60
            // and a request for 50, 40 bytes are copied and the head is removed.
            int  avail = chunk.getLength() - offset;

            if(copy > avail) {
            	copy = avail;
            }

            chunk.readChunk(offset, buffer, index, copy);

            result     += copy;
            remaining  -= copy;
            index      += copy;

            position  += copy;
            offset    += copy;

            if(offset == chunk.getLength()) {
            	chunks.remove(0);
                offset = 0;
                // Wakes a producer blocked in addChunk on a full queue.
                notifyAll();
           }
        }

        return result;
    }

    private synchronized DataChunk peekChunk() throws IOException {

        // Returning null once closed ends the writeTo loop.
        if(closed) {
             return null;
        }

        if(error != null) {
             throw new IOException(error);
        }

        while(chunks.isEmpty()) {

            if(closed) {
                 throw new EOFException();
            }

            if(error != null) {
                 throw new IOException(error);
            }

            try {
                 wait();
            } catch(Throwable t) {
            }
        }

        return (DataChunk) chunks.get(0);
    }

    private synchronized void removeHead() {
        chunks.remove(0);
        notifyAll();
    }

    /**
     *  Extracts all the remaining bytes from the stream to the output.
     *  The stream is closed when the terminating chunk is reached.
     *
     */

    public final void writeTo(OutputStream out) throws IOException {

        // Each peek and removal takes the monitor separately, so addChunk can run between them.
        for(DataChunk chunk = peekChunk(); chunk != null; chunk = peekChunk()) {

            if(chunk.isLast()) {
            	this.closed = true;
            	removeHead();
            	return;
            }

            chunk.writeTo(out);

            removeHead();
        }
    } // writeTo(OutputStream)

    /**
     *  Adds the chunk to the list of chunks, waiting while the list is full.
     *
     */

    protected final synchronized void addChunk(DataChunk chunk) {
    	// If the stream is closed while the queue is full, the chunk is dropped and the call
    	// returns. The closed check runs only when the queue is full.
    	while(chunks.size() >= capacity) {
    		if(closed) {
    			return;
    		}

    		try {
                wait();
            } catch(Throwable t) {
            }
    	}

        chunks.add(chunk);

        notifyAll();
    }
    
    /**
     * After this, the next read throws even if chunks are still queued, because error is checked
     * before the queue.
     */
    protected final synchronized void setError(Throwable inError) {
    	error = inError;
    	notifyAll();
    }

    /**
     *  Sets a flag so that any stream currently blocked or subsequently blocked
     * by us reading will unblock after it completes its current read.
     *
     */

    @Override
    public final synchronized void close() {

		if(closed) return;

        // Wakes blocked readers, which then end the stream, and a producer blocked on a full
        // queue, which drops its chunk.
        closed = true;
        notifyAll();
    }
    

}
