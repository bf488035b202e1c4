package archive;

/**
 * One table of contents item of a v3 archive: the entry, the file offsets of its last and first
 * chunk records, and its size.
 */
public final class BlockRef {
    public EntryHeader source;
    public long lastChunkOffset;
    public long firstChunkOffset;
    public long size;

    public BlockRef(EntryHeader source, long lastChunkOffset, long firstChunkOffset, long size) {
        this.source = source;
        this.lastChunkOffset = lastChunkOffset;
        this.firstChunkOffset = firstChunkOffset;
        this.size = size;
    }
}
