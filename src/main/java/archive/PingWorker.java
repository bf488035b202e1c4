/*
 * Runs one timed ping on its own thread but holds it until start is called, so a caller can
 * release many workers together. run waits on this object's monitor for started, stores the reply
 * or the failure, then sets done and notifies. getResult releases the worker if needed, blocks
 * until done, and returns the reply or rethrows the failure. Interruptions during either wait are
 * swallowed and the wait continues.
 */
package archive;

final class PingWorker implements Runnable {
    private AbstractServerSession connection;
    private long byteCount;
    private Throwable error;
    private XmlElement result;
    private boolean started;
    private boolean done;

    public PingWorker(final AbstractServerSession connection, final long byteCount) {
        this.connection = connection;
        this.byteCount = byteCount;
        this.error = null;
        this.result = null;
        this.started = false;
        this.done = false;
    }

    public final synchronized void start() {
        if (!this.started) {
            this.started = true;
            this.notify();
        }
    }

    private synchronized void awaitCompletion() {
        while (!this.done) {
            try {
                this.wait();
            }
            catch (Throwable t) {}
        }
        if (this.error != null) {
            throw PingWorker.<RuntimeException>rethrow(this.error);
        }
    }

    public final XmlElement getResult() {
        // Releases the worker first, so a result can be fetched even when the caller never called
        // start, instead of waiting forever.
        this.start();
        this.awaitCompletion();
        return this.result;
    }

    public final synchronized void run() {
        try {
            // Waits until the tester releases all workers at once.
            while (!this.started) {
                try {
                    this.wait();
                }
                catch (Throwable t) {}
            }
            // Runs while holding this monitor, so awaitCompletion cannot enter until the ping has
            // ended.
            this.result = PingProbe.timedPing(this.connection, this.byteCount);
        }
        catch (Throwable e) {
            this.error = e;
        }
        finally {
            this.done = true;
            this.notify();
        }
    }

    // Rethrows the worker's failure unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
