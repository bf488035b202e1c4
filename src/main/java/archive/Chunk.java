package archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.util.List;

/**
 * One table of contents block of a v3 archive. Its items are read on first use.
 */
public final class Chunk {
    private ArchiveReader reader;
    private long tocPos;
    private int count;
    private List refs;

    public Chunk(ArchiveReader reader, long tocPos, int count) {
        this.reader = reader;
        this.tocPos = tocPos;
        this.count = count;
    }

    public int size() {
        return count;
    }

    /**
     * The item with the given index in this block.
     */
    public synchronized BlockRef get(int index) {
        if (refs == null) {
            // The items follow the previous-block pointer and the count, 8 bytes into the record.
            long pos = reader.source.position();
            reader.source.seek(tocPos + 8);
            try {
                refs = reader.readEntries();
            } finally {
                reader.source.seek(pos);
            }
        }
        return (BlockRef) refs.get(index);
    }
}
