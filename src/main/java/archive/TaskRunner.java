package archive;

final class TaskRunner implements Runnable {
	private Runnable task;
	private WorkerThread owner;
	
	public TaskRunner(WorkerThread owner) { 
		this.task = null;
		this.owner = owner;
	}
	
	/**
	 * Synchronized so notify() holds the monitor that runTask() waits on.
	 */
	public final synchronized void submit(Runnable r) {
		this.task = r;
		notify();
	}
	
	public final void run() {
		// Run tasks forever, returning the owner to the pool after each one.
		for (;;) {
			runTask();
			ThreadPool.release(this.owner);
		}
	}
	
	private synchronized void runTask() {
		// Wait until a task is submitted.
		while (this.task == null) {
			try {
				wait();
			}
			catch (Throwable wex) { }
		}		
		
		// The owner is busy while the task runs.
		this.owner.busy = true;
		// The task runs while the lock is held, so submit() blocks until it finishes.
		this.task.run();
		this.owner.busy = false;
		this.task = null;
	}	
}
