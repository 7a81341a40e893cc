package net.galmelin.galmelin;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomPadder {
    private byte[] padBuffer = new byte[16];
    private SecureRandom random;

    public RandomPadder() {
        try {
            // Falls back to the default generator when SHA1PRNG is unavailable.
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            this.random = new SecureRandom();
        }
    }

    /**
     * The scratch buffer grows to the largest len seen and is fully refilled on each call.
     */
    public void fill(byte[] buf, int pos, int len) {
        if (len > this.padBuffer.length) {
            this.padBuffer = new byte[len];
        }
        this.random.nextBytes(this.padBuffer);
        System.arraycopy(this.padBuffer, 0, buf, pos, len);
    }
}
