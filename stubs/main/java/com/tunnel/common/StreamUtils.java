package com.tunnel.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the outside library's stream helpers (no registry serves it).
 */
public class StreamUtils {

    /** Reads exactly len bytes, or throws EOFException when the stream ends first. */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0)
                throw new EOFException();
            off += n;
            len -= n;
        }
    }

    /** Reads an HTTP head up to and including its blank line, not one byte further. */
    public static String readResponse(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || head.lastIndexOf("\r\n\r\n") != head.length() - 4) {
            int b = in.read();
            if (b < 0)
                throw new EOFException();
            head.append((char) b);
        }
        return head.toString();
    }
}
