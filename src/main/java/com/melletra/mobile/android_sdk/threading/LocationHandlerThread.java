package com.melletra.mobile.android_sdk.threading;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.melletra.mobile.android_sdk.util.managers.StLocationManager;

/**
 * Runs location work on its own looper. The StLocationManager is created only once the looper is
 * prepared, so until then every public method either returns null or does nothing.
 */
public class LocationHandlerThread extends HandlerThread {
    // preventing simultaneous access to stLocationManager
    private static final Object OBJ_LOCK = new Object();

    private final Context context;

    private StLocationManager stLocationManager;

    private Handler mHandler;

    public LocationHandlerThread(Context context, String name, int priority) {
        super(name, priority);

        this.context = context;
    }

    /**
     * Retrieves user latest location when permissions have been granted and cached since StLocationManager has
     * been attached to this HandlerThread.
     * @return Location object, or null if the looper is not prepared yet.
     */
    public Location getLocation(){
        // The manager is assigned under OBJ_LOCK on the looper thread, so callers on other threads
        // read it under the same lock.
        synchronized (OBJ_LOCK) {
            return (stLocationManager != null) ? stLocationManager.getLatestLocation() : null;
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        // The handler is created before the manager is published. Once the manager is non-null,
        // the pause and resume calls can post to this handler.
        mHandler = new Handler(getLooper());

        synchronized (OBJ_LOCK) {
            stLocationManager = new StLocationManager(context);
        }
    }

    /**
     * Receiving location updates might consume significant amount of energy so this method allows
     * for these updates to be stopped and to be resumed later.
     */
    public void pauseLocationUpdates() {
        synchronized (OBJ_LOCK) {
            if (stLocationManager != null) {
                // The call is posted so that the manager is only driven from the looper thread and
                // not from the caller's thread.
                mHandler.post(() -> stLocationManager.pauseLocationUpdates());
            }
        }
    }

    /**
     * Resumes the location updates.
     */
    public void resumeLocationUpdates() {
        synchronized (OBJ_LOCK) {
            if (stLocationManager != null) {
                // A null check under the lock means the post happens only after onLooperPrepared
                // has finished creating both the handler and the manager.
                mHandler.post(() -> stLocationManager.resumeLocationUpdates());
            }
        }
    }
}
