// Stand-in for Firebase Analytics (not served): keeps the logged events in memory instead of
// sending them.
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Takes no Context, unlike Firebase's getInstance(Context).
     */
    public static FirebaseAnalytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }

    public static final class Event {
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }
}
