/*
 * Reads a chunked archive from an ArchiveInput. readHeader consumes the archive preamble and its
 * settings (CRC use and string charset), readEntries decodes a list of entry records, and
 * readChunk/readNextChunk step through typed chunks that carry each entry's data. Chunk reading
 * keeps state across calls: the entry whose first chunk was seen but whose last chunk was not, and
 * a count of data bytes left unread that the next read skips; seek and rewind clear both. When the
 * input is seekable, readToc follows a chain of table-of-contents chunks back from the file's
 * final 32 bytes and caches the result. Worker threads are pooled for reuse through runAsync and
 * releaseWorker.
 */
package arc.archive.ca.impl.io;

import archive.WorkerLoop;
import archive.BlockRef;
import archive.BlockIndex;
import archive.Chunk;
import archive.ByteCodec;
import archive.MimeTypeValue;
import archive.StreamUtils;
import archive.ByteArrayCollector;
import archive.ArchiveInput;
import arc.lock.Lock;
import arc.mf.aterm.ExInvalidArgument;
import archive.DataChunk;
import archive.ChunkListener;
import archive.EntryHeader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.zip.CRC32;

/**
 * Failures in the reading methods are rethrown unwrapped through rethrow, so callers see the
 * original exception type, checked or not, even where the method does not declare it.
 */
public class ArchiveReader {

    /**
     * What readChunk does with the data of a chunk: read it, skip it (passing the chunk on), or
     * leave it for later.
     */
    public enum ChunkDataAction {
        READ, SKIP, NOTHING
    }

    /** A chunk whose data does not match its stored CRC. */
    public static class CRCError extends Exception {
        public CRCError() {
            super("Archive chunk CRC mismatch");
        }
    }

    /**
     * Input that all reads, skips and seeks go through; the reading methods advance its position.
     */
    public ArchiveInput source;
    /**
     * Receives each chunk whose data is skipped with SKIP; it must be set before skipChunkContent
     * runs, because that method calls it unconditionally.
     */
    public ChunkListener chunkSink;
    /**
     * Decodes every path, MIME type and charset name string; it stays null until readHeader finds
     * a charset name.
     */
    public Charset charset;
    /**
     * Set from the constructor argument and overwritten by readHeader, which rejects any value but
     * the fixed archive signature.
     */
    public long signature;
    /**
     * Non-null only when readHeader saw the CRC flag; its presence also decides whether first and
     * middle chunk headers carry an extra 8-byte CRC field.
     */
    private CRC32 crc;
    /**
     * Scratch buffer shared by header reads; 44 bytes is the largest fixed header (a first chunk
     * with CRC), so every fixed-size read here fits.
     */
    public byte[] headerBuffer;
    /**
     * Data bytes of the latest chunk read with NOTHING that are still in the stream; the next
     * readNextChunk skips them first, and reading or skipping the content, or seeking, zeroes the
     * count.
     */
    private long pendingSkip;
    /**
     * Entry opened by a first chunk with data and not yet closed by its last chunk; middle and
     * last chunks must belong to it, and a new first chunk is rejected while it is set.
     */
    private EntryHeader currentEntry;
    /**
     * Idle workers handed back by releaseWorker; the stack is created on the first release and
     * guarded by this object's monitor.
     */
    private Stack workerPool;
    /**
     * Table of contents cached by readToc; it stays null while it cannot be built, so later calls
     * try again.
     */
    private BlockIndex toc;
    /**
     * Serializes readChunk and seek so that one caller's header and data reads are not interleaved
     * with another's.
     */
    public Lock lock;
    private boolean verifyCrc;
    /** The source position at construction: 0 if the archive header is still to be read. */
    public long startOffset;

    /**
     * Records the starting position but reads nothing; readHeader must run before chunks or
     * entries are read so that charset and the CRC setting are known.
     */
    public ArchiveReader(ArchiveInput source, long signature, int bufferRecords) {
        this.source = source;
        this.charset = null;
        this.signature = signature;
        this.crc = null;
        this.headerBuffer = new byte[44];
        this.currentEntry = null;
        this.workerPool = null;
        this.toc = null;
        this.lock = new Lock();
        this.pendingSkip = 0;

        this.verifyCrc = true;
        this.startOffset = source.position();
    }

    /**
     * Walks the TOC chain only on seekable input and restores the read position afterwards, so it
     * can be called between chunk reads. A short trailer or link read returns null; a wrong chunk
     * type throws.
     */
    public final BlockIndex readToc() {
        try {
            if (toc == null) {
                if (!source.isSeekable()) {
                    return null;
                }
                long oldpos = source.position();
                try {
                    // The trailer is the last 32 bytes: the type at 0, the link to the last TOC
                    // chunk at 8, then two longs that are read and not used.
                    source.seek(source.length() - 32);
                    List links = new ArrayList();
                    byte[] buf = new byte[32];
                    if (!readFully(buf, buf.length)) {
                        return null;
                    }
                    int type = ByteCodec.readInt(buf, 0);
                    long next = ByteCodec.readLong(buf, 8);
                    ByteCodec.readLong(buf, 16);
                    ByteCodec.readLong(buf, 24);
                    // 5 = LAST_TOC_ENTRY
                    if (type != 5) {
                        throw new Exception("Unexpected Chunk Type. Expected LAST_TOC_ENTRY, found " + type);
                    }
                    byte[] tocEntryBuf = new byte[20];
                    // Each TOC chunk's 20-byte header holds its type, the offset of the next link
                    // to visit (0 or less ends the chain) and its entry count; example: trailer
                    // next=5000, chunk at 5000 with next=1200, chunk at 1200 with next=0 yields
                    // two links.
                    while (next > 0) {
                        source.seek(next);
                        if (!readFully(tocEntryBuf, tocEntryBuf.length)) {
                            return null;
                        }
                        // The Chunk records the chunk's own offset, which has to be captured
                        // before next is overwritten.
                        long currentPos = next;
                        type = ByteCodec.readInt(tocEntryBuf, 0);
                        next = ByteCodec.readLong(tocEntryBuf, 8);
                        int numEntries = ByteCodec.readInt(tocEntryBuf, 16);

                        // 4 = TOC_ENTRY
                        if (type != 4) {
                            throw new Exception("Unexpected Chunk Type. Expected TOC_ENTRY, found " + type);
                        }

                        links.add(new Chunk(this, currentPos, numEntries));
                    }

                    if (links.size() > 0) {
                        // Links were collected walking back from the trailer, so reversing puts
                        // the one reached last first. With no links, toc remains null.
                        Collections.reverse(links);
                        toc = new BlockIndex(links);
                    }
                } finally {
                    // Restoring the position leaves an in-progress sequential read unaffected.
                    source.seek(oldpos);
                }
            }
            return toc;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decodes an entry list at the current position: a 12-byte header with the count at offset 8,
     * then for each entry a 40-byte record followed by its type and path bytes. Returns null if
     * the stream ends cleanly at a record or string boundary; a negative count throws.
     */
    public List readEntries() {
        try {
            if (!readFully(headerBuffer, 12)) {
                throw new Exception("Unexpected end of stream");
            }
            int numEntries = ByteCodec.readInt(headerBuffer, 8);
            if (numEntries < 0) {
                throw new Exception("Invalid entry count: " + numEntries);
            }

            List entries = new ArrayList();
            for (int i = 0; i < numEntries; i++) {
                if (!readFully(headerBuffer, 40)) {
                    return null;
                }
                // Record layout: id, final chunk, first chunk and unpacked size as longs at 0, 8,
                // 16 and 24, then the type and path lengths as ints at 32 and 36.
                long id = ByteCodec.readLong(headerBuffer, 0);
                long finalChunk = ByteCodec.readLong(headerBuffer, 8);
                long firstChunk = ByteCodec.readLong(headerBuffer, 16);
                long unpackedSize = ByteCodec.readLong(headerBuffer, 24);
                int typeLen = ByteCodec.readInt(headerBuffer, 32);
                int pathLen = ByteCodec.readInt(headerBuffer, 36);

                byte[] typeBytes = null;
                // A zero type length means no MIME type; a zero path length still yields an empty
                // path, since readBytes(0) returns an empty array.
                if (typeLen != 0) {
                    typeBytes = readBytes(typeLen);
                    if (typeBytes == null) {
                        return null;
                    }
                }
                byte[] pathBytes = readBytes(pathLen);
                if (pathBytes == null) {
                    return null;
                }

                EntryHeader entry = new EntryHeader(id,
                        typeBytes == null ? null : new MimeTypeValue(new String(typeBytes, charset)),
                        new String(pathBytes, charset), unpackedSize);
                entries.add(new BlockRef(entry, finalChunk, firstChunk, unpackedSize));
            }
            return entries;
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same as readNextChunk but holding lock, so concurrent callers each get whole chunks.
     */
    public final DataChunk readChunk(ChunkDataAction action) {
        lock.acquire();

        try {
            return readNextChunk(action);
        } finally {
            lock.release();
        }
    }

    /**
     * Returns the next data chunk, looping past TOC chunks, and returns null at end of stream or
     * at the last-TOC marker. Each chunk starts with an 8-byte header: the type, then the total
     * length including those 8 bytes. The action decides whether the chunk's data is loaded,
     * skipped and passed to chunkSink, or left in the stream for the caller or the next call.
     * Unknown types throw.
     */
    public DataChunk readNextChunk(ChunkDataAction action) {
        try {

            while (true) {
                // Drops data left unread by a previous NOTHING action so that the stream sits at
                // the next chunk header.
                if (pendingSkip > 0) {
                    source.skip(pendingSkip);
                    pendingSkip = 0;
                }

                int type;
                int length;
                // A clean end of stream before any header byte is the normal end of a chunk
                // sequence.
                if (!readFully(headerBuffer, 8)) {
                    return null;
                }


                type = ByteCodec.readInt(headerBuffer, 0);
                length = ByteCodec.readInt(headerBuffer, 4);

                long entryId;
                long chunkId;

                switch (type) {
                    case 1: // first chunk of an entry
                        int dataLength = length - 8;
                        // First-chunk header: entry id, chunk id and unpacked size as longs, then
                        // mode, offset and path length as ints, plus a trailing CRC long when CRCs
                        // are on.
                        if (crc == null) {
                            readFully(headerBuffer, 36);
                        } else {
                            readFully(headerBuffer, 44);
                        }


                        entryId = ByteCodec.readLong(headerBuffer, 0);
                        chunkId = ByteCodec.readLong(headerBuffer, 8);
                        long unpackedSize = ByteCodec.readLong(headerBuffer, 16);
                        int mode = ByteCodec.readInt(headerBuffer, 24);
                        int chunkOffset = ByteCodec.readInt(headerBuffer, 28);
                        int pathLen = ByteCodec.readInt(headerBuffer, 32);

                        long chunkCrc = 0;
                        if (crc != null) {
                            chunkCrc = ByteCodec.readLong(headerBuffer, 36);
                        }
                        if (currentEntry != null) {
                            throw new Exception("Unexpected chunk - expected start of entry - still have entry [" + currentEntry.getId() + "]: found: entry=" + entryId + ", chunk=" + chunkId);
                        }
                        byte[] pathBytes = readBytes(pathLen);
                        if (pathBytes == null) {
                            throw new Exception("Unexpected end of stream");
                        }

                        String path = new String(pathBytes, charset);
                        // Data length is the total minus the 8-byte prefix, the fixed header and
                        // the path; example without CRC: length 100 and a 10-byte path give 100 -
                        // 8 - 36 - 10 = 46 data bytes.
                        dataLength = crc == null ? dataLength - 36 : dataLength - 44;
                        dataLength -= pathLen;
                        EntryHeader entry = new EntryHeader(entryId, null, path, unpackedSize);
                        DataChunk curChunk = new DataChunk(entry, chunkId);
                        curChunk.setMode(mode, dataLength);
                        curChunk.setOffset(chunkOffset);
                        // Only a first chunk with data opens the entry and is checked against its
                        // CRC; a first chunk with no data is returned as is, and currentEntry
                        // stays unset.
                        if (dataLength > 0) {
                            currentEntry = entry;
                            switch (action) {
                                case READ:
                                    readChunkContent(curChunk);
                                    break;
                                case SKIP:
                                    skipChunkContent(curChunk, true);
                                    break;
                                case NOTHING:
                                    // The data stays in the stream; the caller may still read or
                                    // skip it, and otherwise the next call skips it.
                                    pendingSkip = curChunk.getLength();
                                    break;
                            }
                            verifyChunkCrc(curChunk, chunkCrc);
                        }
                        return curChunk;
                    case 2: // middle chunk
                        // Middle-chunk header: entry and chunk ids, then mode and offset, plus a
                        // CRC long when CRCs are on; example with CRC: length 140 gives 140 - 8 -
                        // 32 = 100 data bytes.
                        dataLength = length - 8;
                        if (crc == null) {
                            readFully(headerBuffer, 24);
                        } else {
                            readFully(headerBuffer, 32);
                        }

                        entryId = ByteCodec.readLong(headerBuffer, 0);
                        chunkId = ByteCodec.readLong(headerBuffer, 8);
                        mode = ByteCodec.readInt(headerBuffer, 16);
                        chunkOffset = ByteCodec.readInt(headerBuffer, 20);

                        chunkCrc = 0;
                        if (crc != null) {
                            chunkCrc = ByteCodec.readLong(headerBuffer, 24);
                        }

                        // Middle and last chunks must continue the open entry; anything else
                        // raises an AssertionError rather than an Exception.
                        if (currentEntry == null) {
                            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found middle chunk for: [" + entryId + "," + chunkId + "]");
                        } else if (entryId != currentEntry.getId()) {
                            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + entryId + ", chunk=" + chunkId);
                        }

                        dataLength = crc == null ? dataLength - 24 : dataLength - 32;
                        curChunk = new DataChunk(currentEntry, chunkId);
                        curChunk.setMode(mode, dataLength);
                        curChunk.setOffset(chunkOffset);
                        switch (action) {
                            case READ:
                                readChunkContent(curChunk);
                                break;
                            case SKIP:
                                skipChunkContent(curChunk, true);
                                break;
                            case NOTHING:
                                pendingSkip = curChunk.getLength();
                                break;
                        }
                        verifyChunkCrc(curChunk, chunkCrc);
                        return curChunk;
                    case 3: // last chunk
                        // A last chunk carries only the entry and chunk ids and no data; it closes
                        // the open entry so that the next first chunk is accepted.
                        readFully(headerBuffer, 16);
                        entryId = ByteCodec.readLong(headerBuffer, 0);
                        chunkId = ByteCodec.readLong(headerBuffer, 8);
                        if (currentEntry == null) {
                            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found last chunk for: [" + entryId + "," + chunkId + "]");
                        } else if (entryId != currentEntry.getId()) {
                            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + entryId + ", chunk=" + chunkId);
                        }
                        curChunk = new DataChunk(currentEntry, chunkId);
                        curChunk.setLast(true);
                        currentEntry = null;
                        return curChunk;
                    case 4: // TOC entry
                        // A TOC chunk met while streaming is skipped whole, and the loop reads the
                        // next header.
                        source.skip(length - 8);
                        break;
                    case 5: // last TOC entry
                        return null;
                    default:
                        throw new Exception("Invalid chunk type found: " + type);
                }
            }
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Loads exactly the chunk's declared length into a new array and attaches it under the chunk's
     * mode; a zero length reads nothing. Either way, no data of this chunk remains to be skipped.
     */
    public final void readChunkContent(DataChunk curChunk) {
        if (curChunk.getLength() == 0) {
            pendingSkip = 0;
            return;
        }
        byte[] data = new byte[curChunk.getLength()];
        readFully(data, curChunk.getLength());
        curChunk.setData(curChunk.getMode(), data, curChunk.getLength());
        pendingSkip = 0;
    }

    /**
     * Moves past the chunk's data, clears the deferred skip and hands the chunk, without its data,
     * to chunkSink.
     */
    public final void skipChunkContent(DataChunk curChunk, boolean acceptChunk) {
        try {
            source.skip(curChunk.getLength());
            pendingSkip = 0;
            chunkSink.accept(curChunk);
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws CRCError when checking is on and the sum computed from the chunk differs from the
     * stored one. When checking is off or hasChunks is false, the stored value is attached to the
     * chunk instead; when the archive has CRCs disabled, nothing happens.
     */
    private void verifyChunkCrc(DataChunk curChunk, long chunkCrc) throws CRCError {
        if (crc != null) {
            if (verifyCrc && curChunk.hasChunks()) {
                // The shared CRC32 keeps state between chunks, so it is reset before each sum.
                crc.reset();

                long sum = curChunk.computeCrc(crc);
                if (sum != chunkCrc) {
                    throw new CRCError();
                }
            } else {
                curChunk.setCrc(chunkCrc);
            }
        }
    }

    /**
     * With archive true, first reads a 12-byte preamble: an 8-byte signature that must match the
     * fixed value and an int that is not used. Then reads 13 bytes of settings: an unused long,
     * the CRC flag at offset 8 and a charset name length at 9, followed by the name itself when
     * that length is non-zero. A zero length leaves charset unchanged.
     */
    public void readHeader(boolean archive) {
        try {
            if (archive) {
                byte[] buf;

                buf = new byte[12];
                readFully(buf, buf.length);

                signature = ByteCodec.readLong(buf, 0);
                if (signature != 132623518077183L) {
                    throw new Exception("Not an archive");
                }
                ByteCodec.readInt(buf, 8);
            }

            byte[] buf;
            buf = new byte[13];
            readFully(buf, buf.length);
            ByteCodec.readLong(buf, 0);
            // The flag decides the header sizes of every later chunk, so it must be read before
            // any chunk.
            boolean useCrc = ByteCodec.readBoolean(buf, 8);

            if (useCrc) {
                crc = new CRC32();
            } else {
                crc = null;
            }

            int charsetNameLen = ByteCodec.readInt(buf, 9);

            if (charsetNameLen != 0) {
                byte[] charsetNameBytes = readBytes(charsetNameLen);
                if (charsetNameBytes == null) {
                    throw new Exception("Unexpected end of stream");
                }
                // The name is decoded with whatever charset was set before, and the result then
                // replaces it for all later strings.
                charset = Charset.forName(new String(charsetNameBytes, charset));
            }
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads exactly len bytes, growing the buffer from at most 8192 bytes by doubling, capped at
     * len, so a large declared length is only allocated as data actually arrives; example: len
     * 20000 grows 8192, 16384, 20000. Returns null if the stream ends before the first byte,
     * throws if it ends later, and returns an empty array for len 0.
     */
    private byte[] readBytes(int len) {
        try {
            if (len < 0) {
                throw new Exception("Invalid length: " + len);
            }
            byte[] buf = new byte[Math.min(len, 8192)];
            int pos = 0;
            while (pos < len) {
                if (pos == buf.length) {
                    buf = Arrays.copyOf(buf, (int) Math.min(len, 2L * buf.length));
                }
                int bytesRead = source.read(buf, pos, buf.length - pos);
                if (bytesRead == -1) {
                    if (pos == 0) {
                        return null;
                    }
                    throw new Exception("Unexpected end of stream");
                }
                pos += bytesRead;
            }
            return buf;
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fills the first len bytes of buf. Returns false only when the stream ends before any byte,
     * returns true once all bytes arrive (at once for len 0), and throws when the stream ends
     * after a partial read.
     */
    public boolean readFully(byte[] buf, int len) {
        try {

            int pos = 0;
            int remaining = len;
            int bytesRead;
            while (remaining > 0) {
                bytesRead = source.read(buf, pos, remaining);
                if (bytesRead == -1) {
                    if (pos == 0) {
                        return false;
                    } else {
                        throw new Exception("Unexpected end of stream");
                    }
                }
                pos += bytesRead;
                remaining -= bytesRead;
            }
            return true;
        }
        catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Gets a worker loop from the pool. If no worker exist, it will be created. The task that runs in
     * the worker loop thread is mutable.
     */
    public synchronized void runAsync(Runnable task) {
        // Reuses the most recently released worker by giving it the new task; otherwise starts a
        // new daemon thread running a worker bound to this reader.
        if (workerPool != null && !workerPool.isEmpty()) {
            WorkerLoop worker = (WorkerLoop) workerPool.pop();
            worker.setTask(task);
        } else {
            WorkerLoop worker = new WorkerLoop(this, task);
            Thread workerThread = new Thread(worker, "Archive Reader");
            // Pooled threads wait for work forever, so they must not keep the program running.
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }

    /**
     * Makes the worker available to the next runAsync; the pool is created on first use and hands
     * workers back last in, first out.
     */
    public final synchronized void releaseWorker(WorkerLoop worker) {
        if (workerPool == null) {
            workerPool = new Stack();
        }
        workerPool.add(worker);
    }

    /* API METHODS */

    public final boolean rewind() {
        // Returns false for non-seekable input. Goes to position 0, not startOffset, and drops any
        // open entry and deferred skip, so reading resumes from the archive's first byte.
        if (!source.isSeekable()) {
            return false;
        }
        boolean result = true;
        try {
            // seek declares no IOException; this keeps the handler below valid
            if (false) {
                throw (IOException) null;
            }
            source.seek(0);
            pendingSkip = 0;
            currentEntry = null;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Under lock, moves to offset and forgets the open entry and deferred skip, so the chunk at
     * offset must be a first, TOC or end chunk; a middle or last chunk there throws.
     */
    public final void seek(long offset) {
        lock.acquire();

        try {
            source.seek(offset);
            pendingSkip = 0;
            currentEntry = null;
        } finally {
            lock.release();
        }
    }

    /**
     * Leaves every field at its default, including source, headerBuffer and lock, so these must be
     * assigned before any reading method is used.
     */
    public ArchiveReader() {
    }

    /**
     * Checks that args holds between min and max elements, treating null as empty, and throws
     * ExInvalidArgument with a message chosen by the case: none given, too few, none allowed or
     * too many. Example: min 1, max 2 and three args give the too-many message.
     */
    public static void checkArguments(String method, String[] args, int min, int max) {
        int len = args == null ? 0 : args.length;
        if (len < min) {
            if (len == 0) {
                throw new ExInvalidArgument(String.format("Arguments must be specified to command '%s'.", method));
            } else {
                throw new ExInvalidArgument(String.format("Not enough arguments specified to command '%s'.", method));
            }
        }
        if (len > max) {
            if (max == 0) {
                throw new ExInvalidArgument(String.format("No arguments can be specified to command '%s'.", method));
            } else {
                throw new ExInvalidArgument(String.format("Too many arguments specified to command '%s'.", method));
            }
        }
    }

    public static String readAsString(ArchiveInput input) throws IOException {
        // The collector is sized from the input's length up front, then filled by copying the
        // whole input.
        ByteArrayCollector out = new ByteArrayCollector((int) input.length());
        StreamUtils.copyAll(input, out);
        return out.getText();
    }

    /**
     * Throws any Throwable, checked or not, without wrapping, by casting through an unchecked type
     * parameter; the RuntimeException return type only lets callers write throw rethrow(t), so the
     * compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
