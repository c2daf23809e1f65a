// Stand-in for Firebase Crashlytics (not served): keeps breadcrumbs, custom keys and recorded
// exceptions in memory instead of reporting them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private final Map<String, Object> keys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public void setCustomKey(String key, int value) {
        keys.put(key, value);
    }

    public List<String> getLogs() {
        return logs;
    }

    public List<Throwable> getRecordedExceptions() {
        return exceptions;
    }

    public Map<String, Object> getCustomKeys() {
        return keys;
    }
}
