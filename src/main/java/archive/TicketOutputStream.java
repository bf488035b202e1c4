package archive;

import arc.mf.client.ServiceRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that uploads the bytes written to it to a server ticket in chunks sent in
 * parallel. Bytes fill the current ChunkWriter's borrowed buffer. Each full buffer goes to an I/O
 * thread and is replaced by a new writer at the next offset, with at most maxInFlight chunks
 * outstanding. Workers report through chunkDone or chunkFailed, which free the buffer and wake a
 * blocked writer. close sends the last partial chunk, waits for all chunks, raises the first
 * failure, then finishes the ticket with the total size.
 */
public final class TicketOutputStream extends OutputStream {

	private AbstractServerSession session;
	private Route route;
	
	private byte[] oneByte;
	
	private long ticket;
	private int maxInFlight;
	
	private long offset; // total number of bytes written via promoted buffers
	private ChunkWriter current; // the current chunk being constructed

	private int inFlight = 0; // chunks in flight
	private Throwable error = null; // there is a handling error
	
	public TicketOutputStream(AbstractServerSession session, Route route, long ticket, int maxInFlight) {
		
		this.session = session;
		this.route = route;
		
		this.oneByte = new byte[1];
		
		this.ticket = ticket;
		
		this.maxInFlight = maxInFlight;
		
		this.offset = 0;
		
		this.current = new ChunkWriter(this, this.session, this.route, this.ticket, this.offset);
		
	}
	
	public final long getTicket() {
		return this.ticket;
	}
	
	@Override
	public final void write(int b) throws IOException {
		this.oneByte[0] = (byte)b;
		this.write(this.oneByte, 0, 1);
	}

	@Override
	public final void write(byte[] buffer, int off, int len) throws IOException {

		int allowed;
		int left;
		int offset;
		int length;

		left = len;
		offset = off;

		while(left > 0) {
				
			// If the buffer is already full, nothing is copied; the rotate below sends it, and the
			// next pass copies into the new buffer.
			allowed = this.current.buffer.length - this.current.length;
			if(allowed == 0)
				length = 0;
			else {
				
				if(allowed < left)
					length = allowed;
				else
					length = left;

				// For example, with 4096-byte buffers holding 4000 bytes and len 200, 96 bytes are
				// copied, the buffer rotates, and the other 104 go into the next chunk.
				System.arraycopy(buffer, offset, this.current.buffer, this.current.length, length);
				
				this.current.length += length;
				
			}
			
			if(this.current.length == this.current.buffer.length) {
				try {
					this.rotate(false);
				} catch(Throwable t) {
					// Failures, including an earlier chunk's recorded error, reach the caller as
					// an IOException carrying only the message.
					throw new IOException(t.getMessage());
				}
			}
			
			left -= length;
			offset += length;
			
		}
		
	}

	private synchronized void rotate(boolean terminal) throws Throwable {
		
		// A failure recorded by any worker stops all later writes.
		if(this.error != null)
			throw this.error;
		
		if(this.current == null)
			return;
		
		if(!this.current.hasData())
			return;

		// Blocks the writer until chunkDone frees a slot; wait releases the monitor so workers can
		// report.
		while(this.inFlight >= this.maxInFlight)
			this.wait();
		
		this.inFlight++;
		
		// Advanced before the next writer is made, so that writer starts where this chunk ends:
		// after two 4096-byte chunks, the next starts at 8192.
		this.offset += this.current.length;
		
		ServiceRequest.runIoTask(this.current);
		
		// The terminal rotation leaves no current writer, so any later rotation returns at once.
		if(terminal) {
			this.current = null;
		} else {
			this.current = new ChunkWriter(this, this.session, this.route, this.ticket, this.offset);
		}
		
	}

	synchronized void chunkDone(ChunkWorker worker) {
		--this.inFlight;
		
		// The worker still holds this writer, because ChunkWorker clears pending only after flush
		// returns.
		ChunkWriter finished = worker.getPending();
		
		if(finished.buffer != null) {
			
			ServiceRequest.returnBuffer(finished.buffer);
		
			finished.buffer = null;
		
		}
		
		this.notify();
		
	}
	
	final synchronized void chunkFailed(ChunkWorker worker, Throwable e) {
		
		// Only the first failure is kept.
		if(this.error == null)
			this.error = e;
		
		this.chunkDone(worker);
		
	}
	
	private synchronized void awaitAll() throws Throwable {

		while(this.inFlight > 0)
			this.wait();
		
		if(this.error != null)
			throw this.error;

	}
	
	@Override
	public final void close() throws ServiceRequest.RequestIOException {
		
		// A null session marks a closed stream, so a second close does nothing.
		if(this.session == null)
			return;
		
		try {
			
			this.rotate(true);
			
			this.awaitAll();
							
			AbstractServerSession s = this.session.duplicate(true);

			try {

				StringXmlWriter b = new StringXmlWriter();

				b.writeLongElement("ticket", this.ticket);
				// After the terminal rotation, offset equals the total bytes sent.
				b.writeLongElement("size", this.offset);

				s.execute(this.route, "server.io.write.finish", b.getText(), (DataSource)null, null);

			} finally {
				s.notifyChanged(false);
				this.session = null; // don't allow this stream to be used again
			}			

		} catch(Throwable t) {

			throw new ServiceRequest.RequestIOException(t.getMessage(), t);

		}
		
	}

}
