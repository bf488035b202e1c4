package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  A stream that creates chunks from written data and invokes a sink function
 * when a chunk is filled or completed.
 *
 *
 *  @see     ChunkListener
 *
 */


public final class ChunkOutputStream extends OutputStream implements ChunkWriter2 {

    //-------------------------------------------------------------------------
    //
    // MEMBER VARIABLES:
    //
    //-------------------------------------------------------------------------

    private EntryHeader header;

    private long            chunkCounter;

    private ChunkListener        sink;

    private byte[]          buffer;

    private int             chunkSize;

    private byte[]          singleByte;

    private int             bufferPos;

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

    public ChunkOutputStream(EntryHeader header, int chunkSize) {

        this.header       = header;
        this.chunkCounter = 0;
        this.sink         = null;

        this.buffer       = null;
        this.chunkSize    = chunkSize;
        this.singleByte   = new byte[1];
        this.bufferPos    = 0;
    }

    /**
     *    Sets the listener that receives the chunks.
     *
     **/

    public final void setSink(ChunkListener sink) {
        this.sink = sink;
    }

    //-------------------------------------------------------------------------
    //
    // INTERFACE: OutputStream
    //
    //-------------------------------------------------------------------------

    /**
     *  Writes a single byte into the stream.
     *
     */

    @Override
    public final void write(int b) throws IOException {
       singleByte[0] = (byte) b;
       write(singleByte,0,1);
    }

    /**
     *  Writes a contiguous set of bytes to the stream.
     *
     */

    @Override
    public final void write(byte[] data, int off, int len) throws IOException {


        int dataPos = off;

        int bytesLeft = len;

        while(bytesLeft > 0) {

            try {

            int count = bytesLeft;

            // The whole remaining count goes into one chunk, so chunks from this path can exceed
            // chunkSize. With chunkSize 4096, writing 10000 bytes gives one 10000-byte chunk.
            if(bufferPos == 0 && count >= chunkSize) {

                // at least a full chunk with nothing buffered: emit it directly

                DataChunk chunk = new DataChunk(header, chunkCounter++);

                chunk.writeChunk(1, data, dataPos, count);

                chunk.setOffset(chunk.getLength());

                // setSink must be called first; a null sink fails here and the catch below wraps
                // the failure as an IOException.
                sink.accept(chunk);
            } else {
                // With chunkSize 4096, 4000 bytes buffered and a 200-byte write, 96 bytes fill the
                // buffer and are flushed, and the other 104 are buffered on the next pass.
                int max = chunkSize - bufferPos;

                if(count > max) {
                    count = max;
                }

                if(buffer == null) {
                   buffer = new byte[chunkSize];
                }

                System.arraycopy(data,dataPos,buffer,bufferPos,count);

                bufferPos += count;

                if(bufferPos == chunkSize) {
                    flush();
                }
            }

            dataPos += count;

            bytesLeft -= count;

            } catch(Throwable t) {
               throw new IOException(t);
            }
        }
    }

    public final void readFrom(InputStream in) throws IOException {

       int count = 0;

       // Bytes left buffered by earlier writes go out first, as their own chunk.
       flush();

       // Loops until in.read returns -1; a zero-byte read just loops again. Each chunk holds the
       // bytes of one read, at most chunkSize.
       while(count >= 0) {
           try {

           if(buffer == null) {
               buffer = new byte[chunkSize];
           }
            count = in.read(buffer);

            if(count > 0) {
                  DataChunk chunk = new DataChunk(header, chunkCounter++);

                  chunk.setData(1, buffer, count);

                  // The chunk keeps this array, so a new one is allocated for the next read.
                  buffer = null;

                  chunk.setOffset(chunk.getLength());

                  sink.accept(chunk);
            }

           } catch(Throwable t) {
               throw new IOException(t);
           }
       }

    }

    /**
     *  Pushes any buffered data as one completed chunk.
     *
     */

    @Override
    public final void flush() throws IOException {

        // An empty buffer produces no chunk.
        if(bufferPos == 0) return;

        DataChunk chunk = new DataChunk(header, chunkCounter++);

        chunk.writeChunk(1, buffer, 0, bufferPos);

        try {
            chunk.setOffset(chunk.getLength());

            sink.accept(chunk);

        } catch(Throwable t) {
            throw new IOException(t);
        }

        // Reset only after the sink accepts the chunk; if the sink throws, the data stays
        // buffered.
        bufferPos = 0;
    }

    @Override
    public final void close() throws IOException {
    	// A null header marks the stream as closed, so a repeated close does nothing.
    	if(header == null) return;
    	
    	flush();
    	
    	// The terminating chunk reuses the next counter value without incrementing it, so
    	// getChunkCount counts data chunks only.
    	DataChunk chunk = new DataChunk(header, chunkCounter);
        chunk.setLast(true);
        try {
            sink.accept(chunk);
        } catch(Throwable t) {
            throw new IOException(t);
        }
        
        header = null;
    }

	public final long getChunkCount() {
	   return chunkCounter;
	}

} // ChunkOutputStream
