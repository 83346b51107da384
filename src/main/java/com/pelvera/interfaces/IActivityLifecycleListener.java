package com.pelvera.interfaces;

/**
 * Listens to the pause and resume of an activity.
 */
public interface IActivityLifecycleListener {
    void onPause();

    void onResume();
}
