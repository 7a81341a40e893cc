package net.galmelin.galmelin;

import java.net.Socket;

/**
 * Called on each new socket before it connects.
 */
public interface SocketProtector {
    boolean protect(Socket socket);
}
