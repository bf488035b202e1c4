package archive;

import java.util.Stack;

/**
 * Thread pool.
 */
public final class ThreadPool {

	/**
	 * @return an available WorkerThread from the pool.
	 */
	public static synchronized WorkerThread obtain() {
		// Check for an idle thread in the pool. Otherwise
		// create a new one.
		WorkerThread thread;
		if (ThreadPool.idle.size() > 0) {
			thread = (WorkerThread) ThreadPool.idle.pop();
			// Reused threads lose their context, and every obtained thread is renamed "Unnamed".
			thread.clearContext();
		} else {
			thread = new WorkerThread();
			// Started at once; the new thread waits in its runner until a task is submitted.
			thread.start();
			createdCount++;
		}
		thread.setName("Unnamed");
		return thread;
	}
	
	/**
	 * Put WorkerThread back to the pool.
	 */
	protected static synchronized void release(WorkerThread e) {
		// Called by TaskRunner after each task, so a thread reenters the pool once its task ends.
		ThreadPool.idle.push(e);
	}

	/** Stack of currently idle threads. */
	private static Stack idle = new Stack();
	
	/** Counts the created threads. */
	private static int createdCount = 0;

}
