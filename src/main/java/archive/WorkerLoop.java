package archive;

import arc.archive.ca.impl.io.ArchiveReader;

/**
 * A pooled thread of an archive reader: it runs one task at a time and goes back to the reader's
 * pool after each.
 */
public final class WorkerLoop implements Runnable {
    private ArchiveReader owner;
    private Runnable task;

    public WorkerLoop(ArchiveReader owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    public synchronized void setTask(Runnable task) {
        this.task = task;
        notifyAll();
    }

    public void run() {
        while (true) {
            Runnable next;
            synchronized (this) {
                while (task == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = task;
                task = null;
            }
            next.run();
            owner.releaseWorker(this);
        }
    }
}
