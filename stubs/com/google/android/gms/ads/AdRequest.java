// Stand-in for Google Mobile Ads' AdRequest.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    public final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
