package archive;

import java.util.List;

/**
 * The table of contents of a v3 archive: its blocks, first block first.
 */
public final class BlockIndex {
    private List chunks;

    public BlockIndex(List chunks) {
        this.chunks = chunks;
    }

    /**
     * The item of the entry with the given index (from 0), or null past the last entry.
     */
    public BlockRef findBlock(long entryIndex) {
        for (int i = 0; i < chunks.size(); i++) {
            Chunk chunk = (Chunk) chunks.get(i);
            if (entryIndex < chunk.size())
                return chunk.get((int) entryIndex);
            entryIndex -= chunk.size();
        }
        return null;
    }
}
