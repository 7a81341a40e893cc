package com.tunnel.common;

/**
 * Stand-in for the outside library's packet cipher (no registry serves it). init(mode, kind):
 * mode 1 encrypts, mode 0 decrypts. encrypt takes len[0] as the end index of the data and gives
 * back the new end; decrypt takes len[0] as the count after off and gives back the new count.
 * Bytes before off are kept. A null result leaves the packet as it was.
 */
public interface PacketCipher {
    void init(int mode, int kind);

    byte[] encrypt(byte[] buf, int off, int[] len);

    byte[] decrypt(byte[] buf, int off, int[] len);
}
