/*
 * Base for a one-shot callback queued on an EventScheduler to run after a delay. The constructor
 * computes the deadline and, under the scheduler's lock, inserts the event into the timers vector,
 * which is kept sorted by deadline. A scheduler pass later removes due events and calls tryRun,
 * which calls run unless cancel came first. cancel marks the event and removes it from the queue
 * if it is still there.
 */
package archive;

public abstract class TimedEvent {
    private EventScheduler scheduler;
    /**
     * Absolute time in milliseconds, taken from System.currentTimeMillis plus the delay.
     */
    long deadline;
    private boolean cancelled;
    /**
     * The scheduler's generation at creation. A pass runs only events whose sequence is at most
     * the generation it started with.
     */
    int sequence;

    public TimedEvent(EventScheduler scheduler, int delayMillis) {
        this.deadline = System.currentTimeMillis() + delayMillis;
        this.scheduler = scheduler;
        this.cancelled = false;
        synchronized(this.scheduler) {
            this.sequence = this.scheduler.generation;
            // Keeps the queue ordered by deadline.
            int index = 0;
            while(index < this.scheduler.timers.size()) {
                // Strict < places the event after all events with an equal deadline, so ties run
                // in creation order. For example, deadlines 100, 200, 200 and a new 200 give index
                // 3.
                if(this.deadline < ((TimedEvent)this.scheduler.timers.elementAt(index)).deadline) {
                    break;
                }

                ++index;
            }

            this.scheduler.timers.insertElementAt(this, index);
            // Threads waiting on the scheduler's monitor are woken only when the event is added
            // from a thread other than ownerThread.
            if(Thread.currentThread() != this.scheduler.ownerThread) {
                this.scheduler.notifyAll();
            }
        }
    }

    public final synchronized void cancel() {
        // Repeat calls return at once. The flag is set before the removal, so tryRun skips the
        // event even if a pass has already taken it off the queue.
        if(this.cancelled) {
            return;
        }

        this.cancelled = true;
        synchronized(this.scheduler) {
            int index;
            for(index = 0; index < this.scheduler.timers.size(); ++index) {
                if(this.scheduler.timers.elementAt(index) == this) {
                    this.scheduler.timers.removeElementAt(index);
                    return;
                }
            }
        }
    }

    /**
     * Both this method and cancel lock the event, so a cancel cannot overlap a run. Returns 1 if
     * run was called and 0 if the event was cancelled.
     */
    final synchronized int tryRun() {
        if(!this.cancelled) {
            this.run();
            return 1;
        }

        return 0;
    }

    public abstract void run();
}
