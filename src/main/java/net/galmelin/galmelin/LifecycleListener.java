package net.galmelin.galmelin;

/**
 * Notified when a run starts, fails or stops.
 */
public interface LifecycleListener {
    void onStart();
    void onFail();
    void onStop();
}
