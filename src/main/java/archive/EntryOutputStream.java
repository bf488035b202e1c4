/*
 * Writes archive headers and entry bodies to one underlying stream while keeping a running byte
 * offset of everything sent to it. startEntry opens an entry: it resets the CRC and the
 * uncompressed byte count, sets a length cap and, when a Deflater exists, turns on compression.
 * finishEntry then flushes the compressor and lifts the cap. The primitive writers skip the CRC
 * and the cap and always write uncompressed.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** An OutputStream that can be used for outputting archive entries, or archive
 * headers. It handles compression, file lengths and offsets, checksums for
 * entries and writes various primitive types (int,long,String,boolean)
 * using a shared (efficient) internal buffer.
 */
final class EntryOutputStream extends OutputStream {
	private OutputStream out;
	/**
	 * Shared scratch space for int and long encoding, single bytes and deflater output, so its
	 * contents only hold within one call.
	 */
	private byte[] buffer;
	
	private CRC32 crc;
	/**
	 * Uncompressed bytes passed to write since startEntry; this, not the compressed size, is
	 * checked against declaredLength.
	 */
	private long entryWritten;
	
	/**
	 * -1 means no entry is open and writes are not capped.
	 */
	private long declaredLength;
	/**
	 * Counts bytes actually sent to out, so during compression it grows by deflated bytes, not
	 * input bytes.
	 */
	private long offset;
	
	private Deflater deflater;
	private boolean deflating;
	
	/** Construct an EntryOutputStream
	 * @param out the stream to directly write each entry to - it need not be seekable.
	 * @param compressLevel if 0 no compression will be performed, otherwise the
	 * Deflater compression level 
	 */
	public EntryOutputStream(OutputStream out, int compressLevel) {
		this.out = out;
		
		declaredLength = -1;
		offset = 0;
		
		crc = new CRC32();
		
		if (compressLevel == 0) {
			this.deflater = null;
			deflating = false;
		} else {
			this.deflater = new Deflater(compressLevel);
			// Compression stays off until startEntry, so headers written between entries go out
			// raw.
			deflating = false;
		}
		
		buffer = new byte[1024];
	}
	
	final public void writeInt(int value) throws IOException {
		int len = ByteCodec.writeInt(buffer,0,value);
		out.write(buffer,0,len);
		offset += len;
	}
	
	final public long getOffset() {
		return offset;
	}
	
	final public boolean isRandomAccess() {
		if (out instanceof SeekableOutput) {
			return ((SeekableOutput) out).supportsRandomAccess();
		}
		
		return false;
	}
	
	/**
	 * Needs isRandomAccess() to be true; any other stream fails the cast.
	 */
	final public void setOffset(long offset) throws IOException {
		((SeekableOutput) out).seek(offset);
		this.offset = offset;
	}
	
	
	final public void writeBoolean(boolean value) throws IOException {
		out.write(value ? 1 : 0);
		offset++;
	}

	
	final public void writeString(String value) throws IOException {
		if (value == null) {
			// Null and empty strings both give a zero length with no bytes after it, so a reader
			// sees them the same.
			writeInt(0);			
		} else {
			byte[] data = value.getBytes("UTF-8");
			
			writeInt(data.length);
			
			if (data.length > 0) {
				out.write(data,0,data.length);
				offset += data.length;
			}
		}
	}

	
	final public void writeLong(long value) throws IOException {
		int len = ByteCodec.writeLong(buffer,0,value);
		out.write(buffer,0,len);
		offset += len;	
	}

	
	final public long getCrc() {
		return crc.getValue();
	}
	
	final public void startEntry(long length) {
		this.entryWritten = 0;
		declaredLength = length;
		
		crc.reset();
		
		if (deflater != null) {
			deflating = true;
			deflater.reset();
		}
	}
	
	final public long getEntryWritten() {
		return entryWritten;
	}
	
	final public void finishEntry() throws IOException {
		declaredLength = -1;
		
		if (deflating) {
			deflater.finish();
			drainDeflater();
			deflating = false;
		}
	}
	
	@Override
	final public void write(int c) throws IOException {
		buffer[0] = (byte) c;
		write(buffer,0,1);
	}
	
	/**
	 * Deflates into the shared buffer until the deflater yields no more bytes, returning the
	 * compressed count written.
	 */
	private long drainDeflater() throws IOException {
		int len = deflater.deflate(buffer,0,buffer.length);
		long totalWritten = 0;
		
		while (len > 0) {
			out.write(buffer,0,len);
			offset += len;
			totalWritten += len;
			
			len = deflater.deflate(buffer,0,buffer.length);
		}
		
		return totalWritten;
	}
	
	@Override
	final public void write(byte[] data,int offset, int length) throws IOException {
		if (length == 0) {
			return;
		}
		
		if (declaredLength != -1) {
			// With a cap of 100 and 90 bytes written, a 20-byte write gives 110 > 100 and throws
			// before the CRC changes.
			if (entryWritten + length > declaredLength) {
				throw new IOException("Attempt to write past the declared length for archive entry - declared length is: " + declaredLength);
			}
		}
		
		crc.update(data,offset,length);
		
		if (deflating) {
			deflater.setInput(data,offset,length);
			
			drainDeflater();
			
			entryWritten += length;
			
		} else {
			out.write(data,offset,length);
			
			entryWritten += length;
			this.offset += length;
		}
	}
	
	@Override
	final public void close() throws IOException {
		out.close();
	}
}
