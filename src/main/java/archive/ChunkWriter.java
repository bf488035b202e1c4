/*
 * Holds one chunk of bytes bound for a server ticket at a fixed offset; TicketOutputStream fills
 * the borrowed buffer and a ChunkWorker sends it. flush sends the filled part as the body of
 * server.io.write, with ticket and offset as arguments, over a duplicated session. It then reports
 * back through chunkDone or chunkFailed, and the stream returns the buffer.
 */
package archive;

import arc.mf.client.ServiceRequest;

public final class ChunkWriter {

	private TicketOutputStream stream;
	
	private AbstractServerSession session;
	private Route route;
	
	private long ticket;
	private long offset;
	
	byte[] buffer;
	int length;
	
	public ChunkWriter(TicketOutputStream stream, AbstractServerSession session, Route route, long ticket, long offset) {
		
		this.stream = stream;
		
		this.session = session;
		this.route = route;
		
		this.ticket = ticket;
		this.offset = offset;
		
		// TicketOutputStream.chunkDone returns this buffer once the chunk is finished.
		this.buffer = ServiceRequest.borrowBuffer();
		this.length = 0;
		
	}
	
	public final boolean hasData() {
		
		// length counts the bytes filled so far, so an empty chunk is never sent.
		return (this.length == 0) ? false : true;
		
	}
	
	public final synchronized void flush(ChunkWorker worker) {
		
		if(!this.hasData())
			return;
		
		try {
			
			AbstractServerSession s = this.session.duplicate(true);
			
			try {

				StringXmlWriter b = new StringXmlWriter();
				
				b.writeLongElement("ticket", ticket);
				b.writeLongElement("offset", offset);
				
				ContentBody headBody = new ContentBody(this.buffer, 0, this.length);

				s.execute(route, "server.io.write", b.getText(), headBody, null);

				// Cleared before chunkDone, so a repeated flush of the same writer sends nothing.
				this.length = 0;
				
				this.stream.chunkDone(worker);

			} finally {
				// Runs whether execute succeeded or threw, before chunkFailed is reached.
				s.notifyChanged(false);
			}			

		} catch(Throwable t) {
			
			this.stream.chunkFailed(worker, t);
			
		}

		
	}
	
	
	
}
