package com.pelvera.interfaces;

import android.content.Intent;

/**
 * Receives the result of an activity started for a result.
 */
public interface IStartActivityForResultCallback {
    void onActivityResult(int requestCode, Intent data);

    int getRequestCode();
}
