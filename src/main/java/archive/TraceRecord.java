/*
 * Pairs a TraceHandler with its integer flags.
 */
package archive;

public final class TraceRecord {
    int flags;
    public TraceHandler handler;

    TraceRecord() {
    }
}
