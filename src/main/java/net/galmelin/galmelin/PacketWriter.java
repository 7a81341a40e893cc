package net.galmelin.galmelin;

public class PacketWriter {
    private static RandomPadder padder = new RandomPadder();
    byte[] lengthBuffer = new byte[4];
    PacketBuffer packet;

    public PacketWriter(PacketBuffer buf) {
        this.packet = buf;
    }

    /**
     * Reserves 4 length bytes and the pad-length byte.
     */
    public void prepareHeader() {
        packet.writePos = 5;
    }

    /**
     * padding must be a power of two. The pad is always padding to 2*padding-1 bytes. For example,
     * writePos 21 with padding 8 gives pad 11, 32 bytes total and length field 28.
     */
    void finishPacket(int padding) {
        int len = packet.writePos;
        int padLen = (-len) & (padding - 1);
        if (padLen < padding) {
            padLen += padding;
        }
        int packetLen = (len + padLen) - 4;
        lengthBuffer[0] = (byte) (packetLen >>> 24);
        lengthBuffer[1] = (byte) (packetLen >>> 16);
        lengthBuffer[2] = (byte) (packetLen >>> 8);
        lengthBuffer[3] = (byte) packetLen;
        System.arraycopy(lengthBuffer, 0, packet.buffer, 0, 4);
        packet.buffer[4] = (byte) padLen;
        // The padder is shared by all writers, so fills are serialized.
        synchronized (padder) {
            padder.fill(packet.buffer, packet.writePos, padLen);
        }
        packet.advance(padLen);
    }
}
