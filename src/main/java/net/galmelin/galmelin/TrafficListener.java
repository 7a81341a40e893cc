package net.galmelin.galmelin;

/**
 * Receives counts of bytes uploaded and downloaded.
 */
public interface TrafficListener {
    void onUploadBytes(long up);
    void onDownloadBytes(long down);
}
