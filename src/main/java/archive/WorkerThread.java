package archive;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Pooled thread which runs submitted tasks and keeps a call stack
 * for the current thread.
 */
public final class WorkerThread extends Thread {	
	/**
	 * Every constructed worker is added here; access is guarded by locking the Vector itself.
	 */
	private static Vector allThreads = new Vector();
	// Thread specific data, cleared when the thread is obtained again from the pool.
	private Map context;
	private TaskRunner runner;
	
	private CallStack callStack;
	/**
	 * Volatile because the worker writes it in TaskRunner while other threads read it.
	 */
	volatile boolean busy;

	/**
	 * Create a new thread and register it in the list of all threads.
	 */
	public WorkerThread() {
        this.context = new HashMap();
		this.runner = null;
		this.callStack = new CallStack();
		// The runner only stores this thread, so creating it in the constructor before start() is
		// enough.
		this.runner = new TaskRunner(this);
		this.busy = false;
		synchronized (allThreads) {
			allThreads.add(this);
		}
	}
		
	/**
	 * Removes all thread specific data, usually because the thread needs to be used 
	 * for another purposes.
	 */
	protected final void clearContext() {
		this.context.clear();
	}

	public final void execute(Runnable r) {
		// Hands the task to the runner and wakes it; the runner executes it on this thread, not
		// the caller's.
		this.runner.submit(r);
	}
	
	/**
	 * Convenience method to get a worker thread only if the current 
	 * thread is of this type.
	 */
	private static WorkerThread currentWorker() {
		Thread t;
		if ((t = Thread.currentThread()) instanceof WorkerThread) {
			return (WorkerThread) t;
		}
		
		return null;
	}
	
	public final void run() {
		// Never returns: the runner loops taking tasks for the life of the thread.
		this.runner.run();
	}
	
	public static void pushCall(String name, Object call) {
		WorkerThread  worker;
		// On threads that are not workers, pushCall and popCall do nothing and callStackTrace
		// returns null.
		if ((worker = currentWorker()) == null) {
			return; // Thread is not a WorkerThread.
		}
		worker.callStack.push(name, call);
	}
	
	public static void popCall() {
		WorkerThread  worker;
		if ((worker = currentWorker()) == null) {
			return; // Thread is not a WorkerThread.
		}
		worker.callStack.pop();
	}
	
	public static String callStackTrace() {
		WorkerThread  worker;
		if ((worker = currentWorker()) == null) {
			return null; // Thread is not a WorkerThread.
		}
		return worker.callStack.toString();
	}
	
	public final String toString() {
		// Format:  Thread[id=94, name="Unnamed", priority=5, group="main"]
		String threadId = "id=" + getId();
		String threadPriority = "priority=" + getPriority();
		String  threadName = "name=\"" + getName() + "\"";
		String  threadGroup = "group=\"" + getThreadGroup().getName() + "\"";
		return "Thread[" + threadId + ", " + threadName + ", " + threadPriority + ", " + threadGroup + "]";
	}
}
