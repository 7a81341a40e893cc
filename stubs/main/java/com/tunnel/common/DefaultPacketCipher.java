package com.tunnel.common;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside library's cipher (no registry serves it). Kind 0 leaves the bytes as
 * they are; any other kind is AES in counter mode keyed from the kind, whose keystream runs on
 * across the packets of one direction, so a peer's init(0, kind) undoes init(1, kind).
 */
public class DefaultPacketCipher implements PacketCipher {
    private Cipher cipher;

    @Override
    public void init(int mode, int kind) {
        if (kind == 0)
            return;
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(("kind " + kind).getBytes("UTF-8"));
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] buf, int off, int[] len) {
        return transform(buf, off, len[0] - off);
    }

    @Override
    public byte[] decrypt(byte[] buf, int off, int[] len) {
        return transform(buf, off, len[0]);
    }

    private byte[] transform(byte[] buf, int off, int count) {
        if (cipher != null)
            try {
                cipher.update(buf, off, count, buf, off);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        return buf;
    }
}
