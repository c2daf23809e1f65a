// Stand-in for the ad-consent form that goes with the ads stand-in: no consent service can be
// reached here, so the request does nothing and ads stay non-personalised.
package consent

import android.app.Activity

object ConsentHelper {
    fun requestConsent(activity: Activity) {
    }
}
