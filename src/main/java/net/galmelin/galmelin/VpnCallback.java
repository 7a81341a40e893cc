package net.galmelin.galmelin;

/**
 * Receives traffic counts plus connected and closed events.
 */
public interface VpnCallback {
    void onUpload(long up);
    void onDownload(long down);
    void onConnected();
    void onClosed();
}
