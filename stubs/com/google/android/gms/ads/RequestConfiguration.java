// Stand-in for Google Mobile Ads' RequestConfiguration.
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {
    RequestConfiguration() {
    }

    public static final class Builder {
        /**
         * The IDs are dropped, unlike the SDK's builder, which keeps them.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
