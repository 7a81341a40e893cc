package net.galmelin.galmelin;

public interface LifecycleListener {
    void onStart();
    void onStop();
    void onFail();
}
