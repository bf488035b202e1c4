/*
 * Static helpers that encode booleans, bytes and big-endian 16-, 32- and 64-bit integers into a
 * byte array at a given offset, and decode them back. Each write returns the offset just past the
 * bytes it wrote, so calls can be chained to lay a record out field by field. Each read takes the
 * same offset, and the caller moves on by the field's width. An offset too close to the array's
 * end ends in ArrayIndexOutOfBoundsException.
 */
package archive;

import java.nio.charset.Charset;

public final class ByteCodec {
    static {
        Charset.forName("UTF-8");
    }

    /**
     * Stores 1 for true and 0 for false in a single byte and returns offset + 1.
     */
    public static int writeBoolean(byte[] bytes, int offset, boolean value) {
        int next = offset + 1;
        byte flag = 1;
        if(!value) {
            flag = 0;
        }

        bytes[offset] = flag;
        return next;
    }

    public static boolean readBoolean(byte[] bytes, int offset) {
        // Only a byte equal to 1 reads as true; any other value, such as 2, reads as false.
        return bytes[offset] != 1 ? false : true;
    }

    public static int writeByte(byte[] bytes, int offset, byte value) {
        int next = offset + 1;
        bytes[offset] = value;
        return next;
    }

    public static byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Writes the high byte first: 0x1234 becomes 0x12 then 0x34, and the returned offset is offset
     * + 2.
     */
    public static int writeShort(byte[] bytes, int offset, short value) {
        int next = offset + 1;
        bytes[offset] = (byte)((value >> 8) & 255);
        offset = next + 1;
        bytes[next] = (byte)(value & 255);
        return offset;
    }

    public static short readShort(byte[] bytes, int offset) {
        // Each byte is masked with 255 before shifting so a negative byte's sign bits do not
        // spread upward; bytes 0xFF and 0x80 give (short)0xFF80, which is -128.
        return ((short)((bytes[offset] & 255) << 8 | bytes[offset + 1] & 255));
    }

    /**
     * Only the low 32 bits of the long value are written, high byte first, so larger values are
     * truncated; returns offset + 4.
     */
    public static int writeInt(byte[] bytes, int offset, long value) {
        int next;
        next = offset + 1;
        bytes[offset] = ((byte)((value >> 24) & 255));
        offset = next + 1;
        bytes[next] = ((byte)((value >> 16) & 255));
        next = offset + 1;
        bytes[offset] = ((byte)((value >> 8) & 255));
        offset = next + 1;
        bytes[next] = ((byte)(value & 255));
        return offset;
    }

    /**
     * Rebuilds a big-endian 32-bit value from four bytes, masking each to 0..255 so that
     * 0x80,0,0,0 gives Integer.MIN_VALUE.
     */
    public static int readInt(byte[] bytes, int offset) {
        int next = offset + 1;
        offset = ((bytes[offset] & 255) << 24 | (bytes[next] & 255) << 16 | (bytes[next + 1] & 255) << 8 | bytes[next + 2] & 255);
        return offset;
    }

    public static int writeLong(byte[] bytes, int offset, long value) {
        int next = offset + 1;
        bytes[offset] = ((byte)((value >> 56) & 255));
        offset = next + 1;
        bytes[next] = ((byte)((value >> 48) & 255));
        next = offset + 1;
        bytes[offset] = ((byte)((value >> 40) & 255));
        offset = next + 1;
        bytes[next] = ((byte)((value >> 32) & 255));
        next = offset + 1;
        bytes[offset] = ((byte)((value >> 24) & 255));
        offset = next + 1;
        bytes[next] = ((byte)((value >> 16) & 255));
        next = offset + 1;
        bytes[offset] = ((byte)((value >> 8) & 255));
        offset = next + 1;
        bytes[next] = ((byte)(value & 255));
        return offset;
    }

    /**
     * Each byte is widened to long before shifting because an int shift by 32 or more only uses
     * the low five bits of the distance, so 56 would act as 24.
     */
    public static long readLong(byte[] bytes, int offset) {
        int next = offset + 1;
        return ((long)(bytes[offset] & 255) << 56 | (long)(bytes[next] & 255) << 48 | (long)(bytes[next + 1] & 255) << 40 | (long)(bytes[next + 2] & 255) << 32 | (long)(bytes[next + 3] & 255) << 24 | (long)(bytes[next + 4] & 255) << 16 | (long)(bytes[next + 5] & 255) << 8 | bytes[next + 6] & 255);
    }
}
