package archive;

import java.util.Vector;

/**
 * The timer queue that TimedEvents join and SchedulerTask runs; it is also the monitor that
 * guards the queue.
 */
final class EventScheduler {
    /** The pass number; a timer waits for a pass after the one it was created in. */
    int generation;
    /** The pending TimedEvents, sorted by deadline. */
    Vector timers = new Vector();
    boolean timerPending;
    Thread ownerThread;
}
