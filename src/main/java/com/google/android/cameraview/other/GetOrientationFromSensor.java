/*
 * Reads the device orientation once from the orientation sensor and blocks the caller until a
 * first reading arrives. getDeviceOrientation submits a fresh listener to a single-thread executor
 * and waits on the Future. In call, the listener is enabled and polled every 100 ms until
 * onOrientationChanged has stored an angle. It is then disabled, and the angle is mapped to a
 * DeviceOrientationValues constant.
 */
package com.google.android.cameraview.other;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.ExceptionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class GetOrientationFromSensor extends OrientationEventListener implements Callable<DeviceOrientationValues>, ThreadFactory {

    private static final String TAG = "GetOrientationFromSensorThread";
    /**
     * Null until the first sensor callback; volatile so the polling loop in call sees a write made
     * from another thread.
     */
    private volatile Integer nOrientation;

    private GetOrientationFromSensor(Context oContext) {
        super(oContext);
    }

    @Override
    public DeviceOrientationValues call() throws Exception {

        DeviceOrientationValues oDeviceOrientation;

        this.enable();

        try {
            // Wait until the sensor reports a first orientation
            for (; ; ) {
                if (nOrientation != null) break;
                Thread.sleep(100);
            }
        } finally {
            // Disabling in finally stops sensor updates even when the sleep is interrupted.
            this.disable();
        }

        // Angles from 251 to 300 give Landscape, so 270 maps there. Angles from 46 to 119, such as
        // 90, give ReverseLandscape. Exactly 45 and 120 to 250, such as 180, give ReversePortrait.
        // Anything else, including 0 to 44, 301 to 359 and the listener's -1 unknown value, falls
        // to Portrait.
        if (nOrientation <= 300 && nOrientation >= 45) {
            if (nOrientation > 250) {
                oDeviceOrientation = DeviceOrientationValues.Landscape;
            } else if (nOrientation > 45 && nOrientation < 120) {
                oDeviceOrientation = DeviceOrientationValues.ReverseLandscape;
            } else {
                oDeviceOrientation = DeviceOrientationValues.ReversePortrait;
            }
        } else {
            oDeviceOrientation = DeviceOrientationValues.Portrait;
        }

        return oDeviceOrientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        nOrientation = orientation;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(TAG);
        return thread;
    }

    public static DeviceOrientationValues getDeviceOrientation(Context context) {

        GetOrientationFromSensor oListener = new GetOrientationFromSensor(context);

        ExecutorService oExecutorService = Executors.newSingleThreadExecutor();
        try {
            Future<DeviceOrientationValues> oThreadResponse = oExecutorService.submit(oListener);
            // Blocks the calling thread until call has returned a mapped orientation.
            return oThreadResponse.get();
        } catch (ExecutionException | InterruptedException e) {
            // Checked failures from the task or the wait are rethrown through
            // ExceptionUtils.throwUnchecked, so this method declares none.
            throw ExceptionUtils.throwUnchecked(e);
        } finally {
            // Shutting down after the single task lets the executor's worker thread end.
            oExecutorService.shutdown();
        }
    }

}
