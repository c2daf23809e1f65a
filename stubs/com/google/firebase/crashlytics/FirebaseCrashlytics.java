// Stand-in for Firebase Crashlytics (not served): takes breadcrumbs, custom keys and exceptions
// and reports them nowhere.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setCustomKey(String key, int value) {
    }
}
