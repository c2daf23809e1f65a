/*
 * Wraps Firebase Analytics so that callers log app events through one shared helper with fixed
 * event names and parameter keys. Each log method builds a Bundle of string parameters, or passes
 * none, and hands it to logEvent under a name from the nested AnalyticsEvent object or one of
 * Firebase's standard events. The nested SourceViewKey, AnalyticsEvent and AnalyticsParam objects
 * hold every name as a private constant and expose it only through a getter, so each string is
 * written once. Premium-feature events record the feature's enum name under a custom key and under
 * Firebase's ITEM_NAME, together with the screen passed in as the view.
 */
package ads

import ads.AnalyticsHelper.SourceViewKey.AnalyticsEvent
import ads.AnalyticsHelper.SourceViewKey.AnalyticsParam
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Class to contain all Analytics related methods in one place
 */

class AnalyticsHelper {
    private val firebaseAnalytics: FirebaseAnalytics

    init {
        // The analytics instance is looked up once, when the helper is constructed, and reused by
        // every log call.
        firebaseAnalytics =
            Firebase.analytics
    }

    /**
     * BannerHost calls this on each successful load, passing the banner or native value from
     * AnalyticsParamValue.
     */
    fun logAdShown(adType: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsParam.adTypeKey, adType)
        firebaseAnalytics.logEvent(AnalyticsEvent.shownAdsEvent, bundle)
    }


    /**
     * Uses the standard SPEND_VIRTUAL_CURRENCY event, like logSpendVirtualCurrencyItem; the only
     * difference between the two is that this one stores the feature name under the
     * extend_unlock_feature key instead of unlock_feature.
     */
    fun logSpendVirtualCurrency(action: PremiumFeature, view: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsEvent.extendUnlockFeatureEvent, action.name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action.name)
        bundle.putString(SourceViewKey.sourceView, view)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Passing null to logEvent records the event with no parameters.
     */
    fun logRewardedAdCancelled() {
        firebaseAnalytics.logEvent(AnalyticsEvent.rewardedAdCancelledEvent, null)
    }

    fun logRewardedAdEarned() {
        firebaseAnalytics.logEvent(AnalyticsEvent.rewardedAdEarnedEvent, null)
    }

    /**
     * Takes the same three parameters as logRewardedAdPromptShown; only the event name differs.
     */
    fun logRewardedAdPromptDismissed(action: PremiumFeature, view: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsEvent.unlockFeatureEvent, action.name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action.name)
        bundle.putString(SourceViewKey.sourceView, view)
        firebaseAnalytics.logEvent(AnalyticsEvent.rewardedAdPromptDismissedEvent, bundle)
    }

    fun logRewardedAdPromptShown(action: PremiumFeature, view: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsEvent.unlockFeatureEvent, action.name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action.name)
        bundle.putString(SourceViewKey.sourceView, view)
        firebaseAnalytics.logEvent(AnalyticsEvent.rewardedAdPromptShownEvent, bundle)
    }

    fun logSpendVirtualCurrencyItem(action: PremiumFeature, view: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsEvent.unlockFeatureEvent, action.name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action.name)
        bundle.putString(SourceViewKey.sourceView, view)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * The version string is sent unchanged under db_version.
     */
    fun logDatabaseUpdated(version: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsParam.dbVersionKey, version)
        firebaseAnalytics.logEvent(AnalyticsEvent.updateDatabaseEvent, bundle)

    }

    companion object {
        private const val TAG = "AnalyticsHelper"
        /**
         * Built eagerly when the companion object is first accessed; instance returns this object
         * each time, though the public constructor still allows separate instances.
         */
        private val INSTANCE = AnalyticsHelper()

        val instance: AnalyticsHelper
            get() {
                return INSTANCE
            }
    }

    /**
     * Holds the source_view key, which every method taking a view argument uses, and nests the
     * event and parameter name objects.
     */
    object SourceViewKey {
        private const val SOURCE_VIEW = "source_view"

        val sourceView: String
            get() = SOURCE_VIEW

        /**
         * Events
         */
        object AnalyticsEvent {

            private const val UNLOCK_FEATURE = "unlock_feature"


            private const val EXTEND_UNLOCK_FEATURE = "extend_unlock_feature"

            private const val LOADED_ARRIVAL_TIME = "loaded_arrival_time"

            private const val UPDATE_DATABASE = "update_database"

            private const val SHOWN_ADS = "shown_ads"

            private const val ADD_BOOKMARK = "add_bookmark"

            private const val ADD_BOOKMARK_CANCELLED = "add_bookmark_cancelled"

            private const val DELETE_BOOKMARK = "delete_bookmark"

            private const val ADD_GROUP = "add_group"

            private const val ADD_GROUP_CANCELLED = "add_group_cancelled"

            private const val DELETE_GROUP = "delete_group"

            private const val REWARDED_AD_PROMPT_SHOWN = "rewarded_ad_prompt_shown"

            private const val REWARDED_AD_PROMPT_DISMISSED = "rewarded_ad_prompt_dismissed"

            /**
             * The logged name is rewarded_ad_cancelled_before_completion, longer than the
             * constant's name.
             */
            private const val REWARDED_AD_CANCELLED = "rewarded_ad_cancelled_before_completion"

            private const val REWARDED_AD_EARNED = "rewarded_ad_earned"

            val unlockFeatureEvent: String
                get() = UNLOCK_FEATURE

            val extendUnlockFeatureEvent: String
                get() = EXTEND_UNLOCK_FEATURE

            val rewardedAdPromptShownEvent: String
                get() = REWARDED_AD_PROMPT_SHOWN

            val rewardedAdPromptDismissedEvent: String
                get() = REWARDED_AD_PROMPT_DISMISSED

            val rewardedAdEarnedEvent: String
                get() = REWARDED_AD_EARNED

            val rewardedAdCancelledEvent: String
                get() = REWARDED_AD_CANCELLED

            /**
             * Some names are exposed as properties and others as get functions; both forms return
             * the constant unchanged.
             */
            fun getLoadedArrivalTimeEvent(): String {
                return LOADED_ARRIVAL_TIME
            }

            val shownAdsEvent: String
                get() = SHOWN_ADS

            fun getAddBookmarkEvent(): String {
                return ADD_BOOKMARK
            }

            fun getAddBookmarkCancelledEvent(): String {
                return ADD_BOOKMARK_CANCELLED
            }

            val deleteBookmarkEvent: String
                get() = DELETE_BOOKMARK

            fun getAddGroupEvent(): String {
                return ADD_GROUP
            }

            fun getAddGroupCancelledEvent(): String {
                return ADD_GROUP_CANCELLED
            }

            val deleteGroupEvent: String
                get() = DELETE_GROUP

            val updateDatabaseEvent: String
                get() = UPDATE_DATABASE
        }

        /**
         * Parameters
         */
        object AnalyticsParam {


            /**
             * These are keys inside event bundles; stopIdKey and serviceKey are used only by
             * logArrivalTimeLoaded.
             */
            private const val STOP_ID = "stop_id"

            private const val SERVICE = "service"

            private const val DB_VERSION = "db_version"

            private const val AD_TYPE = "ad_type"

            val stopIdKey: String
                get() = STOP_ID

            val serviceKey: String
                get() = SERVICE

            val dbVersionKey: String
                get() = DB_VERSION

            val adTypeKey: String
                get() = AD_TYPE

            /**
             * Values, not keys, for the ad_type parameter that logAdShown sets.
             */
            object AnalyticsParamValue {
                private const val BANNER = "banner"
                private const val NATIVE = "native"

                val bannerValue: String
                    get() = BANNER

                val nativeValue: String
                    get() = NATIVE
            }
        }
    }

    /**
     * Always sends stop_id and source_view; service is added only when non-null, so a null service
     * leaves the key out instead of sending an empty value.
     */
    fun logArrivalTimeLoaded(stopId: String, service: String?, view: String) {
        val bundle = Bundle()
        bundle.putString(AnalyticsParam.stopIdKey, stopId)

        if (service != null) {
            bundle.putString(AnalyticsParam.serviceKey, service)
        }
        bundle.putString(SourceViewKey.sourceView, view)

        firebaseAnalytics.logEvent(AnalyticsEvent.getLoadedArrivalTimeEvent(), bundle)
    }

    /**
     * Bookmark and group events carry no parameters, so they count actions without recording which
     * bookmark or group was involved.
     */
    fun logAddBookmark() {
        firebaseAnalytics.logEvent(AnalyticsEvent.getAddBookmarkEvent(), null)

    }

    fun logAddBookmarkCancelled() {
        firebaseAnalytics.logEvent(AnalyticsEvent.getAddBookmarkCancelledEvent(), null)
    }

    fun logDeleteBookmark() {
        firebaseAnalytics.logEvent(AnalyticsEvent.deleteBookmarkEvent, null)
    }

    fun logAddGroup() {
        firebaseAnalytics.logEvent(AnalyticsEvent.getAddGroupEvent(), null)

    }

    fun logAddGroupCancelled() {
        firebaseAnalytics.logEvent(AnalyticsEvent.getAddGroupCancelledEvent(), null)
    }

    fun logDeleteGroup() {
        firebaseAnalytics.logEvent(AnalyticsEvent.deleteGroupEvent, null)
    }

}
