/*
 * Stand-in for FirebaseCrashlytics of Firebase Crashlytics, a library no package registry serves.
 * This is not the library: it has only the members the app calls, written from those calls, and
 * it sends nothing anywhere. A recorded exception goes to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the throwable, with its stack trace, as a non-fatal report.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception recorded", throwable);
    }
}
