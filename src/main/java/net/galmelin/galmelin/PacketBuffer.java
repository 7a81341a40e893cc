/*
 * Holds big-endian binary data in one fixed array with separate write and read cursors; a block is
 * a 4-byte length followed by that many bytes. The array never grows, and reads are checked only
 * against the array's end, not against writePos.
 */
package net.galmelin.galmelin;

public class PacketBuffer {
    public byte[] buffer;
    public int writePos;
    int readPos;
    final byte[] scratch = new byte[4];

    public PacketBuffer() {
        this(32768);
    }

    public PacketBuffer(int size) {
        buffer = new byte[size];
        writePos = 0;
        readPos = 0;
    }

    public byte peekHeader() {
        // Reads the fixed index 5 regardless of either cursor.
        return buffer[5];
    }

    public void reset() {
        writePos = 0;
        readPos = 0;
    }

    public int readInt() {
        short high = (short) readShort();
        short low = (short) readShort();
        // Example: bytes 00 00 01 02 give 258; the masks keep a negative low half from spreading
        // its sign, so 00 00 FF FF gives 65535 rather than -1.
        int out = (high << 16) & 0xFFFF0000;
        out |= low & 0x0000FFFF;
        return out;
    }

    public int readShort() {
        int ret = (readByte() << 8) & 0xFF00;
        ret |= readByte() & 0xFF;
        return ret;
    }

    /**
     * Moves writePos past bytes that were put straight into buffer.
     */
    public void advance(int bytes) {
        writePos += bytes;
    }

    public int reserveRead(int len) {
        // Checks only against the array length; returns the block's start offset.
        if (len < 0 || len > buffer.length - readPos)
            throw new IndexOutOfBoundsException("Invalid block length: " + len);
        int ret = readPos;
        readPos += len;
        return ret;
    }

    public int readByte() {
        return buffer[readPos++] & 0xFF;
    }

    public void readRaw(byte[] data, int offset, int length) {
        System.arraycopy(buffer, readPos, data, offset, length);
        readPos += length;
    }

    /**
     * Returns the backing array itself, with the block's offset and length in the one-element
     * arrays, so nothing is copied.
     */
    public byte[] readBlockRef(int[] offset, int[] length) {
        int len = readInt();
        offset[0] = reserveRead(len);
        length[0] = len;
        return buffer;
    }

    public byte[] readBlock() {
        int length = readInt();
        // Caps the length at 262144 bytes (256 KiB) before allocating.
        if (length < 0 || length > 1024 * 256)
            throw new IndexOutOfBoundsException("Invalid block length: " + length);
        byte[] ret = new byte[length];
        readRaw(ret, 0, ret.length);
        return ret;
    }

    public void writeInt(int val) {
        scratch[0] = (byte) (val >>> (3 * 8));
        scratch[1] = (byte) (val >>> (2 * 8));
        scratch[2] = (byte) (val >>> (1 * 8));
        scratch[3] = (byte) (val);
        System.arraycopy(scratch, 0, buffer, writePos, 4);
        writePos += 4;
    }

    public void writeString(String val) {
        // getBytes uses the platform default charset.
        byte[] data = val.getBytes();
        writeBlock(data);
    }

    public void writeBlock(byte[] val) {
        writeLengthPrefixed(val, 0, val.length);
    }

    public void writeRaw(byte[] val, int offset, int length) {
        System.arraycopy(val, offset, buffer, writePos, length);
        writePos += length;
    }

    public void writeLengthPrefixed(byte[] data, int offset, int length) {
        writeInt(length);
        writeRaw(data, offset, length);
    }

    public void writeByte(byte val) {
        buffer[writePos++] = val;
    }
}
