/*
 * Each level method hands the message to the matching android.util.Log call, with a null message
 * logged as an empty string. log, logException and logError only forward to info, exception and
 * error. breadcrumb logs at info level first, then adds the text to the Crashlytics log with its
 * tag as a prefix.
 */
package ads

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's one logger: messages go to Android's Log, breadcrumbs and exceptions also to
 * Crashlytics.
 */
object AppLog {
    /**
     * Returns the object itself, for callers that expect an instance.
     */
    val logger: AppLog
        get() = this

    @JvmStatic
    fun debug(tag: String, message: String?) {
        Log.d(tag, message ?: "")
    }

    @JvmStatic
    fun info(tag: String, message: String?) {
        Log.i(tag, message ?: "")
    }

    @JvmStatic
    fun log(tag: String, message: String?) {
        info(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String?) {
        Log.e(tag, message ?: "")
    }

    fun breadcrumb(tag: String, message: String) {
        info(tag, message)
        FirebaseCrashlytics.getInstance().log("$tag: $message")
    }

    fun exception(tag: String, message: String, e: Throwable) {
        Log.e(tag, message, e)
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    fun logException(tag: String, message: String, e: Throwable) {
        exception(tag, message, e)
    }

    fun logError(tag: String, message: String, error: Any?) {
        // The error is joined to the message with a space, so message "Load failed" and error null
        // log "Load failed null".
        error(tag, "$message $error")
    }

    /**
     * Logs each premium feature's expiry and whether it has expired.
     */
    fun logPromptStatus() {
        val premium = PremiumManager.getInstance()
        for (feature in PremiumFeature.values()) {
            debug(PremiumManager.getTag(), "${feature.shortCode()} expiry: ${premium.getExpiry(feature)}, expired: ${premium.isExpired(feature)}")
        }
    }
}
