package archive;

/**
 * One table of contents item of a v3 archive: the entry, the file offsets of its last and first
 * chunk records, and its size.
 */
public final class BlockRef {
    public EntryHeader source;
    public long lineOffset;
    public long streamOffset;
    public long chunkOffset;

    public BlockRef(EntryHeader source, long lineOffset, long streamOffset, long chunkOffset) {
        this.source = source;
        this.lineOffset = lineOffset;
        this.streamOffset = streamOffset;
        this.chunkOffset = chunkOffset;
    }
}
