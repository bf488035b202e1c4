/*
 * Reads one DIME record's payload from a DataInputStream and follows it across chunk records. The
 * constructor parses the first header. read copies payload bytes; when a chunk's data is used up,
 * it skips that chunk's padding and, if the chunked flag was set, parses the next header and
 * carries on. read, drain and readHeader share the length and position fields: length is -1 once
 * the record is exhausted and 0 between chunks. close and drain skip whatever payload and chunks
 * remain.
 */
package arc.message;

import archive.ArchiveChunkSource;
import archive.ArchiveInput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A dime record. (Like mime records but binary) 
 * 
 */
public final class DimeRecord extends ArchiveInput {
	
	private boolean messageBegin;	
	private boolean chunked;
	/**
	 * TYPE_T from the upper four bits of the header's second byte; readHeader accepts only 0 to 4.
	 */
	private int typeT;	
	private String mimeType;
	
	/** Length of this Record */	
	public long length;	
	private boolean messageEnd;
	private DataInputStream input;
	/**
	 * Payload bytes of the current chunk already consumed; readHeader resets it to 0, and read
	 * compares it with length to find the chunk's end.
	 */
	private long position;

	/**
	 * The header is parsed at once, so construction consumes the header bytes and fails on end of
	 * stream or a bad format.
	 */
	public DimeRecord(DataInputStream input) throws ExInvalidDIMEFormat, IOException {
		super();
		this.input = input;
		this.readHeader();
	}

	public final boolean getMessageBegin() {
		return this.messageBegin;
	}

	public final boolean getMessageEnd() {
		return this.messageEnd;
	}

	
	public final int getTypeT() {
		return this.typeT;
	}

	public final String getType() {
		return this.mimeType;
	}


	/**
	 * Example: chunks of 3 and 2 bytes, the first flagged chunked, and a request for 10. The loop
	 * reads 3 bytes, skips 1 padding byte and sets length to 0. The next pass reads the second
	 * header and copies 2 more bytes. The pass after that finds length 0 and no chunked flag, sets
	 * length to -1 and returns 5.
	 */
	@Override
	public final int read(byte[] buffer, int offset, int len) {
		int reallyRead;
		try {
			if (this.length == -1)
				return -1;
			int remaining = len;

			int bytes = 0;
			while (remaining > 0) {
				if (this.length == 0) {
					if (!this.chunked) {
						this.length = -1;
						if (bytes > 0)
							return bytes;
						else
							return -1;
					} else {
						try {
							this.readHeader();
						} catch (IOException ex) {
							throw ex;
						}catch (Throwable e) {
							throw new IOException(e.getMessage());
						}
					}
				}
				int miniBatchLen = remaining;
				// Clamp to the bytes left in this chunk. The cast fits because the result is no
				// larger than remaining.
				if (this.position + miniBatchLen > this.length)
					miniBatchLen = (int) (this.length - this.position);
				// The inner loop repeats because input.read may return fewer bytes than asked.
				reallyRead = miniBatchLen;
				while (reallyRead > 0) {
					int read = this.input.read(buffer, offset, reallyRead);

					if (read == -1) {
						throw new java.io.EOFException(
								"End of data input stream reached while reading DIME record. "
										+ "Attempting to read " + reallyRead
										+ " byte(s). Current position is "
										+ this.position
										+ " in a record of length "
										+ this.length);
					}
					reallyRead -= read;
					offset += read;
				}
				this.position += miniBatchLen;
				remaining -= miniBatchLen;
				bytes += miniBatchLen;
				// Padding is skipped right at the chunk end so the next header is read from a
				// 4-byte boundary.
				if (this.position == this.length) {
					try {
						this.skipPadding(this.length);
						this.length = 0;
					}catch (Throwable e) {
						throw new IOException(e.getMessage());
					}
				}
			}
			return bytes;

		} catch (Throwable undeclared) {
			// The checked exception leaves this method even though the override declares none.
			throw sneakyThrow(undeclared);
		}
	}

	@Override
	public final int read() {
		byte[] b = new byte[1];
		int readBytes = this.read(b, 0, 1);
		if (readBytes == -1)
			return -1;
		// Maps the signed byte to 0..255, so 0xFF returns 255 and -1 still means only end of data.
		if (b[0] < 0)
			return b[0] + 0x100;
		return b[0];
		
	}

	@Override
	public final void close() {
		try {
			try {this.drain();
			} catch (IOException ex) {
				throw ex;
			}catch (Throwable e) {
				throw new IOException(e.getMessage());
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Skips the rest of the current chunk and its padding, then reads each following header until
	 * a chunk without the chunked flag has been skipped.
	 */
	public final void drain() throws ExInvalidDIMEFormat, IOException {
		while (true) {
			if (!this.chunked && this.length <= 0) {
			return;
			}
			if (this.length > 0) {
				long bytesToDrain;
				for (bytesToDrain = this.length - this.position; bytesToDrain > 0;) {
					try {
						bytesToDrain -= this.input.skip(bytesToDrain);
					} catch (Throwable e) {break;}
				}
				this.skipPadding(this.length);
				this.length = 0;
			}
			if (this.chunked)
				this.readHeader();
		}
	}

	public final long getLength() {
		return this.length;
	}

	public final long getTotalLength() {
		return -1;
	}

	/**
	 * Header layout: byte 1 holds a 5-bit version (must be 1) and then the begin, end and chunked
	 * flags. Byte 2 holds TYPE_T. Then come three unsigned 16-bit lengths (options, id, type), a
	 * 32-bit data length, and then those fields, each padded to 4 bytes. Example: byte 1 0x0E
	 * gives version 1 with begin and end set and chunked clear.
	 */
	private void readHeader()
			throws ExInvalidDIMEFormat, IOException {
		int byte1 = this.input.read();
		if (byte1 == -1) {
			// Clearing length and chunked first means a later read returns -1 and drain returns at
			// once.
			this.length = 0;
			this.chunked = false;
			throw new java.io.EOFException("Unexpected end of stream");
		}
		int dimeVersion = (byte1 & 0xf8) >> 3;
		if (dimeVersion != 1) {
			throw new java.io.IOException(
					"DIME version 1 supported. Cannot read DIME version "
							+ dimeVersion);
		}
		this.messageBegin = (byte1 & (1 << 2)) != 0;
		this.messageEnd = (byte1 & (1 << 1)) != 0;
		this.chunked = (byte1 & (1 << 0)) != 0;
		int byte2 = this.input.read();
		if (byte2 == -1)
			throw new java.io.IOException("Unexpected end of stream");
		this.typeT = (byte2 & 0xf0) >> 4;
		switch (this.typeT) {
		case 0:
		case 1:
			break;
		case 2:
			this.mimeType = null;
			break;
		case 3: // unknown
			this.mimeType = null;
			break;
		case 4: // none
			this.mimeType = null;
			break;
		default:
			throw new ExInvalidDIMEFormat(
					"Invalid (reserved) TYPE_T: " + this.typeT);
		}
		int optionsLength = ArchiveChunkSource.readUnsignedShort(this.input);
		int idLength = ArchiveChunkSource.readUnsignedShort(this.input);
		int typeLength = ArchiveChunkSource.readUnsignedShort(this.input);
		// Big-endian and unsigned in a long, so values above 2^31-1 stay positive; bytes 00 00 01
		// 02 give 258.
		this.length = (this.input.readByte() & 0xFFL) << 24
				| (this.input.readByte() & 0xFFL) << 16
				| (this.input.readByte() & 0xFFL) << 8
				| (this.input.readByte() & 0xFFL);
		if (optionsLength > 0) {
			this.input.skipBytes(optionsLength + getPadding(optionsLength));
		}
		if (idLength > 0) {
			byte[] data = new byte[idLength];
			// The id is read only to move past it.
			if (this.input.readNBytes(data, 0, idLength) != idLength) {
				throw new java.io.IOException("Could not read id");
			}
			skipPadding(idLength);
		}
		// With no type field, mimeType ends null for every TYPE_T, since the switch has already
		// cleared it for 3.
		if (typeLength == 0) {
			if (this.typeT != 3) {
				// reset the MimeType to null;
				this.mimeType = null;
			}
		} else {
			if (this.typeT == 3) {
				throw new ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to 0x3 (Unknown)");
			} else if (this.typeT == 4) {
				throw new ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to 0x4 (None)");
			}
			byte[] data = new byte[typeLength];
			if (this.input.readNBytes(data, 0, typeLength) != typeLength) {
				throw new java.io.IOException("Could not read type");
			}
			// Decoded with the platform default charset.
			this.mimeType = new String(data);
			this.skipPadding(typeLength);
		}
		this.position = 0;
	}

	/**
	 * Bytes up to the next multiple of 4: 5 gives 3, and 8 gives 0.
	 */
	private static int getPadding(long l) {
		int rem = (int) (l % 4);
		if (rem > 0) {
			rem = 4 - rem;
		}
		return rem;
	}

	private void skipPadding(long l) {
		// A zero-length field carries no padding.
		if (l == 0) {
			return;
		}
		for (int padding = getPadding(l); padding > 0;) {
			try {padding -= (int) (this.input.skip(padding));
			} catch (Throwable e) {break;}
		}
	}

	/** The data does not follow the DIME format. */
	public static class ExInvalidDIMEFormat extends IOException {
		public ExInvalidDIMEFormat(String message) {
			super(message);
		}
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original exception object propagates unchanged;
		// nothing is ever returned.
		throw (T) thrown;
	}
}
