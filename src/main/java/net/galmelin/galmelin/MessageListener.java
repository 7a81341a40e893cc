package net.galmelin.galmelin;

/**
 * Receives text messages as plain strings.
 */
public interface MessageListener {
    void onMessage(String msg);
}
