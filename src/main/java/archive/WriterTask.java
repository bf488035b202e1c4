package archive;

/**
 * The writer thread of a v3 archive: writes the accepted chunks until the writer finishes. A
 * failure is kept for the writer to report.
 */
final class WriterTask implements Runnable {
    private ArchiveWriter writer;

    WriterTask(ArchiveWriter writer) {
        this.writer = writer;
    }

    public void run() {
        try {
            for (DataChunk chunk = writer.take(); chunk != null; chunk = writer.take())
                writer.write(chunk);
        } catch (Throwable t) {
            writer.failure = t;
        }
        writer.stopped();
    }
}
