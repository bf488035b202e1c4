/*
 * Measures server ping throughput for a given byte count. With one thread it times a single ping
 * on the given session. Otherwise it splits the bytes across duplicated sessions, each pinged by a
 * PingWorker on its own thread, and releases all workers together. Their replies are gathered into
 * a pings element with the total size, elapsed seconds and rate. Every duplicated session gets
 * fireChanged in a finally block, whether or not the test succeeds.
 */
package archive;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PingProbe implements Probe {
    private final long bytes;
    private final int threads;

    public PingProbe(final long bytes, final int threads) {
        this.bytes = bytes;
        this.threads = threads;
    }

    private XmlElement runTest(final AbstractServerSession ss) throws ServerClient.ExNotConnected, IOException {
        if (this.threads == 1) {
            return timedPing(ss, this.bytes);
        }
        // Integer division drops the remainder: 1000 bytes over 3 threads sends 333 per worker.
        // The reported total comes from each reply's size, not from this.bytes.
        final long bytesPerThread = this.bytes / this.threads;
        final List<AbstractServerSession> ssList = new ArrayList<AbstractServerSession>(this.threads);
        try {
            final List<PingWorker> pingList = new ArrayList<PingWorker>(this.threads);
            for (int i = 0; i < this.threads; ++i) {
                final AbstractServerSession cloned = ss.duplicate(true);
                // Each session is listed before its worker starts, so the finally block reaches
                // every duplicate made, even if a later duplicate call throws.
                ssList.add(cloned);
                final PingWorker ping = new PingWorker(cloned, bytesPerThread);
                pingList.add(ping);
                new Thread(ping).start();
            }
            final XmlElement pings = new XmlElement("pings");
            pings.addAttribute(new KeyValueAttribute("nb-threads", String.valueOf(this.threads)));
            long totalSize = 0L;
            final long start = System.currentTimeMillis();
            for (final PingWorker p : pingList) {
                // The workers are already running but waiting. The clock starts just before they
                // are released together, so the time spans from that release to the last reply
                // collected.
                p.start();
            }
            for (final PingWorker p : pingList) {
                // Blocks until that worker finishes and rethrows its failure, which ends the test;
                // the finally block still runs.
                final XmlElement xe = p.getResult();
                final XmlElement pe = new XmlElement("ping");
                pe.addChildren(xe.children);
                totalSize += xe.selectLong("size");
                pings.addChild(pe);
            }
            final long end = System.currentTimeMillis();
            final double duration = (end - start) / 1000.0;
            final XmlElement xeSize = new XmlElement("total", String.valueOf(totalSize));
            xeSize.addAttribute(new KeyValueAttribute("units", "bytes"));
            pings.addChild(xeSize);
            final XmlElement xeDuration = new XmlElement("time", String.valueOf(duration));
            xeDuration.addAttribute(new KeyValueAttribute("units", "seconds"));
            pings.addChild(xeDuration);
            // Divides bytes by seconds and then by 1000: 5,000,000 bytes in 2.5 s gives 2000.0
            // KB/sec. A zero duration yields Infinity, or NaN when the total is also zero, from
            // double division.
            final XmlElement xeRate = new XmlElement("rate", String.valueOf(totalSize / duration / 1000.0));
            xeRate.addAttribute(new KeyValueAttribute("units", "KB/sec"));
            pings.addChild(xeRate);
            return pings;
        }
        finally {
            for (final AbstractServerSession s : ssList) {
                s.fireChanged();
            }
        }
    }

    /**
     * Times one ping in wall-clock milliseconds and adds a time child in seconds to the reply, so
     * 1250 ms becomes 1.25. The reply element itself is returned.
     */
    static XmlElement timedPing(final AbstractServerSession ss, final long size) throws IOException {
        final long start = System.currentTimeMillis();
        final XmlElement xe = ss.ping(size);
        final long end = System.currentTimeMillis();
        final double duration = (end - start) / 1000.0;
        final XmlElement xeDuration = new XmlElement("time", String.valueOf(duration));
        xeDuration.addAttribute(new KeyValueAttribute("units", "seconds"));
        xe.addChild(xeDuration);
        return xe;
    }

    public final Object probe(final AbstractServerSession ss) throws ServerClient.ExNotConnected, IOException {
        return this.runTest(ss);
    }
}
