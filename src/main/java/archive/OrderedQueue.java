package archive;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the chunks that come back from parallel transform workers back in order (entry id, then
 * chunk id) before they go on to the sink. After the last chunk of an entry the first chunk of the
 * next entry id is expected; a chunk with id -1 sets the expected entry instead.
 */
public final class OrderedQueue implements ChunkListener {
    public ChunkListener sink;
    public Map pending = new HashMap();
    public Object nextKey;
    private int capacity;

    public OrderedQueue(int capacity) {
        this.capacity = capacity;
    }

    private static List key(long entryId, long chunkId) {
        return Arrays.asList(entryId, chunkId);
    }

    public synchronized void accept(DataChunk chunk) {
        long entryId = chunk.getHeader().getId();
        if (chunk.getId() == -1L) {
            pending.clear();
            nextKey = key(entryId, 0L);
            notifyAll();
            return;
        }
        if (nextKey == null)
            nextKey = key(1L, 0L);
        // A chunk of an entry before the expected one is left over from an entry not read to its end.
        if (entryId < (Long) ((List) nextKey).get(0))
            return;
        List key = key(entryId, chunk.getId());
        // Blocks while full, unless this chunk is (or becomes) the one to send on next.
        while (!key.equals(nextKey) && pending.size() >= capacity) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        if (key.equals(nextKey))
            dispatch(chunk);
        else
            pending.put(key, chunk);
    }

    /**
     * Sends the chunk on, then every pending chunk that follows it in order.
     */
    public synchronized void dispatch(DataChunk chunk) {
        while (chunk != null) {
            sink.accept(chunk);
            long entryId = chunk.getHeader().getId();
            nextKey = chunk.isLast() ? key(entryId + 1L, 0L) : key(entryId, chunk.getId() + 1L);
            chunk = (DataChunk) pending.remove(nextKey);
        }
        notifyAll();
    }
}
