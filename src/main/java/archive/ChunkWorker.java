/*
 * Runs as an I/O thread that sleeps until submit hands it a ChunkWriter, flushes that chunk,
 * clears it and hands itself back through ServiceRequest.returnIoThread before waiting again.
 */
package archive;

import arc.mf.client.ServiceRequest;

public final class ChunkWorker implements Runnable {

	private boolean running;
	private ChunkWriter pending;

	public ChunkWorker() {
		this.running = true;
		this.pending = null;
	}

	/**
	 * Holding the monitor means submit waits while run is flushing; run releases the monitor only
	 * inside wait.
	 */
	public final synchronized void submit(ChunkWriter writer) {
		this.pending = writer;
		this.notify();
	}
	
	public final ChunkWriter getPending() {
		return this.pending;
	}
	
	@Override
	public final synchronized void run() {
		
		while(this.running) {
		
			// wait for a request to flush bytes
			while(this.pending == null) {
				try {
					this.wait();
				} catch(Throwable t) {
				}
			}

			// flush gets this worker so the stream can fetch the finished chunk through
			// getPending, which is why pending is cleared only after flush returns.
			this.pending.flush(this);
			
			this.pending = null;
			
			ServiceRequest.returnIoThread(this);
			
		}
		
	
	}

}
