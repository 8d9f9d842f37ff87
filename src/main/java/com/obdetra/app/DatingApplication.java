/*
 * Keeps a static reference to the running application and registers it as an observer of the whole
 * process's lifecycle. On start and resume it marks the signed-in user (Constants.USER) as online
 * through FirebaseDBUtils.updateFirebaseRecord with true; on pause, stop and destroy it marks them
 * offline with false. Every handler skips the Firebase write while Constants.USER is null, so
 * presence updates only begin once a login has set it.
 */
package com.obdetra.app;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.util.Log;

import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;

public class DatingApplication extends Application implements LifecycleObserver {
    /**
     * Set in onCreate, so getInstance returns null if it is called before the application object
     * has been created.
     */
    private static DatingApplication mInstance;

    public static synchronized DatingApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Events arrive for the process as a whole rather than per activity, so moving between
        // screens inside the app does not toggle the user's presence.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The lifecycle library calls these annotated handlers by reflection, never directly, which is
     * why each one suppresses the unused warning.
     */
    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onAppDestroyed() {
        if (Constants.USER != null) {
            FirebaseDBUtils.updateFirebaseRecord(Constants.USER, false);
        }

        Log.d("MyApp", "App in background");
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        //App in background
        if (Constants.USER != null) {
            FirebaseDBUtils.updateFirebaseRecord(Constants.USER, false);
        }
        Log.d("MyApp", "App in background");
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppPaused() {
        if (Constants.USER != null) {
            FirebaseDBUtils.updateFirebaseRecord(Constants.USER, false);
        }
        Log.d("MyApp", "App in destroyed");
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        // App in foreground
        Log.d("MyApp", "App in foreground");
        if (Constants.USER != null) {
            FirebaseDBUtils.updateFirebaseRecord(Constants.USER, true);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onAppResumed() {
        // App in foreground
        Log.d("MyApp", "App in foreground");
        if (Constants.USER != null) {
            FirebaseDBUtils.updateFirebaseRecord(Constants.USER, true);
        }
    }
}
