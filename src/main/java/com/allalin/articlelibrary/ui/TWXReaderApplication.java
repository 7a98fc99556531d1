/*
 * Application subclass that keeps the application context in a static field for the settings and
 * kit classes, and runs a main-thread timer that marks the app as backgrounded if nothing stops it
 * within two seconds.
 */
package com.allalin.articlelibrary.ui;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allalin.articlelibrary.data.callbacks.TWXCallback;

public class TWXReaderApplication extends Application {
    /**
     * How long the app may be between two of its screens before it counts as gone to the
     * background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private static Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable transitionTimer;
    private boolean wasInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only set here, so getContext returns null until onCreate has run.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public void startActivityTransitionTimer(TWXCallback callback) {
        // Stopping first cancels any pending timer, so only the latest callback can fire.
        stopActivityTransitionTimer();
        transitionTimer = () -> {
            wasInBackground = true;
            callback.callback();
        };
        handler.postDelayed(transitionTimer, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (transitionTimer != null) {
            handler.removeCallbacks(transitionTimer);
            transitionTimer = null;
        }
        // Also clears the flag, so isWasInBackground is true only between the timer firing and the
        // next stop.
        wasInBackground = false;
    }

    public boolean isWasInBackground() {
        return wasInBackground;
    }
}
