/*
 * Runs a timer pass over an EventScheduler's queue of TimedEvents. It bumps the scheduler's
 * generation first. It then pops due events from the front of the deadline-sorted timers vector
 * and runs each through tryRun, so cancelled ones are dropped unrun. Events queued during the pass
 * carry a newer sequence and wait for a later pass. timerPending is cleared once the pass ends.
 */
package archive;

import tcl.lang.TCL;
import tcl.lang.TclEvent;

final class SchedulerTask extends TclEvent {
    EventScheduler scheduler;

    public final int processEvent(int flags) {
        // Without the TIMER_EVENTS bit nothing runs and 0 is returned.
        if ((flags & TCL.TIMER_EVENTS) == 0) {
            return 0;
        }

        long now = System.currentTimeMillis();
        // Events created from here on take the incremented generation as their sequence, which is
        // greater than this saved value.
        int generation = this.scheduler.generation;
        this.scheduler.generation++;
        TimedEvent event;
        // Runs every due event that was queued before this pass started.
        while (this.scheduler.timers.size() > 0) {
            // The queue is sorted by deadline, so the first event that is too new or not yet due
            // ends the pass. Example: with now at 1000 and deadlines 900 and 1200, only the first
            // event runs.
            if ((event = (TimedEvent) this.scheduler.timers.elementAt(0)).sequence > generation) {
                break;
            }

            if (event.deadline > now) {
                break;
            }

            // The event is removed before it runs, so it is gone from the queue during run and
            // cannot be picked up twice.
            this.scheduler.timers.removeElementAt(0);
            event.tryRun();
        }

        this.scheduler.timerPending = false;
        return 1;
    }
}
