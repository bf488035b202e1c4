/*
 * Non-reentrant lock over the object's monitor: acquire waits, ignoring interrupts, until it is
 * free, then takes it; release frees it and wakes every waiter.
 */
package arc.lock;

/**
 * A java lock object.
 * 
 * 
 */
public final class Lock {
	
	
	private boolean locked;
	
	public Lock() {
		super();		locked=false;	
	}
	public final synchronized Lock acquire(){
		if (locked) {
			do {
				try {wait();} catch(InterruptedException e){} catch(Exception e){}
			} while(locked);
		}
		locked=true;
		return this;
	}
	public final synchronized void release(){
		if (locked){locked=false; notifyAll();}
	}
}
