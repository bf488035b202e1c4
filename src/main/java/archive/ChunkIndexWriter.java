package archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  Writes the rolling index data to the archive while it is being written.
 *
 *
 *  @see     ArchiveWriter
 *
 */
public class ChunkIndexWriter {

    //-------------------------------------------------------------------------
    //
    // MEMBER VARIABLES:
    //
    //-------------------------------------------------------------------------

    private ArchiveWriter out;

    private List  pending;

    private int   maxPending;

    private long  lastTocOffset;

    //-------------------------------------------------------------------------
    //
    // CONSTRUCTORS:
    //
    //-------------------------------------------------------------------------

    public ChunkIndexWriter() {
    }

    public ChunkIndexWriter(ArchiveWriter out, int maxPending) {
        this.out      = out;
        this.pending  = new LinkedList();
        this.maxPending = 1000;
        this.lastTocOffset = -1;
    }

    /**
     *  Queues an index entry; the queue is written out first when it is full.
     *
     */

    public final synchronized void enqueue(EntryHeader source, long lastChunkOffset, long firstChunkOffset,
    	long size) throws IOException {

        // The queue is written before the new entry is added, so at most maxPending entries are
        // held (1000 as constructed).
        if(pending.size() == maxPending) {
        	flushPending();
        }

        pending.add(new BlockRef(source, lastChunkOffset, firstChunkOffset, size));
    }

    /**
     *  Writes a marker followed by all queued entries: a 40 byte record each,
     *  then the payload prefix (if any) and the name.
     *
     */

    public final void flushPending() throws IOException {

    	// An empty queue writes no marker.
    	if(pending.isEmpty()) return;

        int byteSize = 0;

        List items = new ArrayList(pending.size());

    	for(Iterator j = pending.iterator(); j.hasNext();) {

    		BlockRef block = (BlockRef) j.next();

            MimeType mimeType = block.source.getMimeType();

            // Items are built in a first pass because the marker, which needs the total size,
            // comes before the entries.
            CompactGrid item = new CompactGrid(mimeType,block.source.getName());

            items.add(item);

            // Per entry: 40 bytes plus prefix plus name. A 9-byte prefix and a 12-byte name add
            // 61.
            byteSize += 40 + (item.prefixBytes == null ? item.nameBytes.length : item.prefixBytes.length + item.nameBytes.length);

        }

        // The returned offset chains into the next marker and is what writeHeader records.
        lastTocOffset = out.writeMarker(items.size(), byteSize, lastTocOffset);

        byte[] buf = new byte[40];

        int j = 0;

    	for(Iterator i = pending.iterator(); i.hasNext(); j++) {

    		BlockRef block = (BlockRef) i.next();

            EntryHeader source = block.source;

            CompactGrid item = (CompactGrid) items.get(j);

            // Record layout: id, last chunk offset, first chunk offset and size as longs at 0, 8, 16
            // and 24, then prefix length and name length as ints at 32 and 36.
            ByteCodec.writeLong(buf, 0, source.getId());
            ByteCodec.writeLong(buf, 8, block.lastChunkOffset);
            ByteCodec.writeLong(buf, 16, block.firstChunkOffset);
            ByteCodec.writeLong(buf, 24, block.size);
            // A null prefix is recorded as length 0, and no prefix bytes follow.
            ByteCodec.writeInt(buf, 32, item.getPrefixLength());
            ByteCodec.writeInt(buf, 36, item.nameBytes.length);

            out.writeBytes(buf,0,40);

            if(item.prefixBytes != null) {
               out.writeBytes(item.prefixBytes,0,item.getPrefixLength());
            }

            out.writeBytes(item.nameBytes,0,item.nameBytes.length);
        }

    	pending.clear();
    }

    public void writeHeader(long bodySize, long entryCount) throws IOException {

        // 24 bytes: last table of contents offset, body size, entry count. The offset stays -1 if
        // no marker was written.
        byte[] buf = new byte[24];

        ByteCodec.writeLong(buf, 0, lastTocOffset);
        ByteCodec.writeLong(buf, 8, bodySize);
        ByteCodec.writeLong(buf, 16, entryCount);

    	out.writeRaw(buf,0,buf.length);
    }

} // ChunkIndexWriter
