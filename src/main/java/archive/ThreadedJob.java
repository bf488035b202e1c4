package archive;

/**
 * Runs one session ping of a given size on its own thread, held back until start is called so that
 * several jobs can be released together. run waits on this object's monitor for start, pings,
 * records any failure and wakes join, which then rethrows that failure in the caller's thread.
 */
public final class ThreadedJob implements Runnable {

	private AbstractServerSession session;
	private long quota;

	private boolean started;
	private boolean done;
	private Throwable error;
	
	public ThreadedJob(AbstractServerSession session, long ioSize) {
		
		this.session = session;
		this.quota = ioSize;
		
		error = null;
		this.started = false;
		this.done = false;
		
	}
	
	public final synchronized void start() {
		if(!this.started) {
			this.started = true;
			this.notify();
		}
	}
	
	public final synchronized void join() {
		
		while(!this.done) {
			try {
				this.wait();
			} catch(Throwable t) {
			}
		}
		
		// rethrow the job's own failure unchanged
		if(error != null)
			throw sneakyThrow(error);

	}
	
	@Override
	public final synchronized void run() {
		
		// run holds the monitor, but wait releases it, so start can get in and notify.
		while(!this.started) {
			try {
				this.wait();
			} catch(Throwable t) {
			}
		}
				
		try {
			
			this.session.ping(this.quota);
			
		} catch(Throwable t) {
			
			this.error = t;
			
		} finally {
			
			this.done = true;
			this.notify();
			
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
