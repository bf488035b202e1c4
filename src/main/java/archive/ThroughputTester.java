package archive;

import arc.mf.client.ServiceRequest;

import java.util.Vector;

/**
 * Finds the number of parallel chunks that gives the fastest transfer and sets it as the default
 * maximum chunk count. For each count from 2 up to threadCount, it duplicates that many sessions,
 * pings them all at once with a fixed total size split among them, and times the round. Any
 * failure leaves the default unchanged.
 */
public final class ThroughputTester implements Runnable {

	private AbstractServerSession session;
	private int threadCount;

	private ExecContext listener;
	
	public ThroughputTester(AbstractServerSession session, int threadCount, ExecContext listener) {

		this.session = session;
		this.threadCount = threadCount;

		this.listener = listener;
		
	}

	@Override
	public final void run() {
		
		Vector connections = null;
		Vector jobs = null;

		long start;
		long elapsed;

		long fullIoSize;
		long ioSize;
		
		int bestChunks = 1;
		long bestElapsed = Long.MAX_VALUE;
		
		try {
			
			for(int chunks=2; chunks <= threadCount; chunks++) {
				
				start = System.currentTimeMillis();
				
				// The total stays the same across rounds: with threadCount 8 it is 8 << 16 =
				// 524288 bytes, so 2 chunks ping 262144 bytes each and 4 chunks 131072 each.
				fullIoSize = threadCount << 16;
				ioSize     = fullIoSize / chunks;
				
				connections = new Vector(chunks);
				
				try {
				
					jobs = new Vector(chunks);

					for(int p=0; p < chunks; p++) {
						AbstractServerSession session = this.session.duplicate(true);
						connections.add(session);
						ThreadedJob job = new ThreadedJob(session, ioSize);
						jobs.add(job);
						new Thread(job).start();
					}
					
					// Jobs are released only after every thread exists, so the timed pings
					// overlap.
					for(int p=0; p < jobs.size(); p++)
						((ThreadedJob)jobs.get(p)).start();

					for(int p=0; p < jobs.size(); p++)
						((ThreadedJob)jobs.get(p)).join();

				} finally {
					
					// Every duplicated session is notified, even after a failed round.
					for(int p=0; p < connections.size(); p++)
						((AbstractServerSession)connections.get(p)).fireChanged();

				}
				
				elapsed = (System.currentTimeMillis() - start);

				// The fastest count so far wins; one 20% slower than it ends the search.
				if(elapsed < bestElapsed) {
					// With a best of 1000 ms, a round of 1100 ms neither wins nor stops the
					// search, while one of 1300 ms stops it.
					bestElapsed = elapsed;
					bestChunks = chunks;
				} else if(elapsed > bestElapsed * 1.2)
					break;
				
			}
			
			// With threadCount below 2 no round runs, and the default is set to 1.
			ServiceRequest.setDefaultMaxChunks(bestChunks);

		} catch(Throwable t) {
		}

	}
	
}
