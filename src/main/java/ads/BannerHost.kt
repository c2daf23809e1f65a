/*
 * Lets a screen show a native ad or, as a fallback, an adaptive banner inside a container it owns.
 * The screen implements BannerHost to supply its activity, container, view lookups, the current
 * AdView, and show and hide hooks. BannerAdHelper does all the ad work through those calls and
 * keeps no state of its own. The usual path is refreshAdDelayed to refreshAd, which skips loading
 * while the ad-free premium period runs. Otherwise it loads a native ad into the host's
 * TemplateView, and if that load fails it posts loadBanner to build a fresh banner in the
 * container. Successful loads of either kind are logged through AnalyticsHelper.
 */
package ads

import ads.AnalyticsHelper.SourceViewKey.AnalyticsParam.AnalyticsParamValue
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.IdRes
import com.google.ads.mediation.inmobi.InMobiAdapter
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import sg.melvora.sgnextbus.R

interface BannerHost {
    fun getActivity(): Activity?
    fun getAdContainer(): FrameLayout?
    fun findAdView(@IdRes viewId: Int): View?
    @IdRes
    fun getContainerViewId(): Int
    @IdRes
    fun getTemplateViewId(): Int
    fun getBannerView(): AdView?
    fun setBannerView(adView: AdView?)
    /**
     * Called after a failed native load with the view found under getContainerViewId, or with null
     * when that view is not a FrameLayout.
     */
    fun setNativeContainer(view: FrameLayout?)
    fun showAd()
    fun hideAd()
    /**
     * Log tag shared by every ad log line in the helper.
     */
    companion object AdTag {
        val tag: String
            get() = "ADS00"
    }

    object BannerAdHelper {
        fun loadBanner(host: BannerHost) {
            requestBannerAd(host)
        }

        /**
         * Computes an anchored adaptive banner size from the container width in dp, and returns
         * null when there is no activity; for example, a 1080 px container at density 2.625 gives
         * 1080 / 2.625 = 411.4, which truncates to 411 dp.
         */
        private fun getBannerAdSize(host: BannerHost): AdSize? {
            val context: Activity? = host.getActivity()
            if (context == null) {
                AppLog.logger.debug(AdTag.tag, "Context is null, unable to getBannerAdSize")
                return null
            }
            @Suppress("DEPRECATION") val display = context.windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            // The container must be non-null here because of the !!; a width of 0 means it has not
            // been laid out yet, so the display width is used instead.
            var adWidthPixels = host.getAdContainer()!!.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = metrics.widthPixels.toFloat()
            }
            val density = metrics.density
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth)
        }

        /**
         * Swaps the host's banner for a new AdView, puts it in the container, sizes it and starts
         * the load; an IllegalStateException from any step is logged and ends the attempt.
         */
        private fun requestBannerAd(host: BannerHost) {
            try {
                val context: Activity? = host.getActivity()
                if (context == null) {
                    AppLog.logger.debug(AdTag.tag, "Context is null, unable to loadBanner")
                    return
                }
                AppLog.logger.debug(AdTag.tag, "Banner: Load ad")
                // A new AdView is created on every load, so any earlier banner is destroyed and
                // removed from the container before this one is added.
                host.getBannerView()?.destroy()
                host.setBannerView(AdView(context))
                host.getBannerView()?.adUnitId = context.getString(AdUnitIds.bannerAdUnitId)
                host.getAdContainer()?.removeAllViews()
                host.getAdContainer()?.addView(host.getBannerView())
                // The size is taken after the view is added; it can only be null without an
                // activity, which the check above already excludes.
                val adSize = getBannerAdSize(host)
                host.getBannerView()?.adSize = adSize!!
                val extras = Bundle()
                // These location and log-level extras are attached only for the InMobi mediation
                // adapter, keyed by its adapter class.
                extras.putString("COUNTRY", "Singapore")
                extras.putString("CITY", "Singapore")
                extras.putString("STATE", "Singapore")
                extras.putString("LOGLEVEL", "LOGLEVEL_DEBUG")
                val adRequest =
                    AdRequest.Builder().addNetworkExtrasBundle(InMobiAdapter::class.java, extras)
                        .build()
                // Only onAdLoaded is overridden, so a failed banner load is neither retried nor
                // logged here.
                host.getBannerView()?.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        AnalyticsHelper.instance.logAdShown(AnalyticsParamValue.bannerValue)
                    }
                }
                host.getBannerView()?.loadAd(adRequest)
            } catch (e: IllegalStateException) {
                AppLog.logger.logException(AdTag.tag, "Unable to load banner ad: ", e)
            }
        }

        private fun refreshAd(host: BannerHost) {
            // While EXTENDS_ADS_FREE_PERIOD has not expired, no native ad is requested; the host
            // is only asked to hide and then show its ad area.
            if (!PremiumManager.getInstance().isExpired(PremiumFeature.EXTENDS_ADS_FREE_PERIOD)) {
                host.hideAd()
                host.showAd()
                return
            }
            val context: Activity? = host.getActivity()
            if (context == null) {
                AppLog.logger.debug(AdTag.tag, "Context is null, unable to refreshAd")
                return
            }
            AppLog.logger.debug(AdTag.tag, "Native: Load ad")

            // Each NativeAd the loader delivers is handed to populateNativeAd before the
            // listener's onAdLoaded fires.
            val adLoader = AdLoader.Builder(context, context.getString(AdUnitIds.nativeAdUnitId))
                .forNativeAd { unifiedNativeAd -> populateNativeAd(context, host, unifiedNativeAd) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        AppLog.logger.logError(
                            AdTag.tag,
                            "Native: onAdFailedToLoad: " + error.code,
                            error
                        )
                        host.hideAd()
                        // Fallback to a banner: the native container is reset to the view found
                        // under the container id, and loadBanner is posted to that container's
                        // queue, so it runs after this callback returns and is skipped when the
                        // container is null.
                        host.setNativeContainer(host.findAdView(host.getContainerViewId()) as? FrameLayout)
                        host.getAdContainer()?.post { BannerAdHelper.loadBanner(host) }
                    }

                    override fun onAdLoaded() {
                        AnalyticsHelper.instance.logAdShown(AnalyticsParamValue.nativeValue)
                        super.onAdLoaded()
                        // showAd is called only if the host still has a container.
                        host.getAdContainer()?.let {
                            host.showAd()
                        }
                    }
                })
                .build()
            val extras = Bundle()
            extras.putString("COUNTRY", "Singapore")
            extras.putString("CITY", "Singapore")
            extras.putString("STATE", "Singapore")
            extras.putString("LOGLEVEL", "LOGLEVEL_DEBUG")
            val adRequest =
                AdRequest.Builder().addNetworkExtrasBundle(InMobiAdapter::class.java, extras).build()
            adLoader.loadAd(adRequest)
        }

        /**
         * Styles the host's TemplateView with the app background colour and binds the ad; if that
         * view is missing or not a TemplateView, the ad is dropped without a log.
         */
        private fun populateNativeAd(context: Activity, host: BannerHost, unifiedNativeAd: NativeAd) {
            val colorDrawable: ColorDrawable =
                ColorDrawable(context.getResources().getColor(R.color.background_color))

            val styles: NativeTemplateStyle =
                NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build()

            val nativeView = host.findAdView(host.getTemplateViewId())

            val template: TemplateView = nativeView as? TemplateView ?: return

            template.setStyles(styles)
            template.setNativeAd(unifiedNativeAd)
            // Restores the WRAP_CONTENT height that collapseNativeAd sets to 0; the cast requires
            // the template to sit in a RelativeLayout.
            var params = template.getLayoutParams() as RelativeLayout.LayoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            template.setLayoutParams(params)
        }

        /**
         * A delay of 0 refreshes synchronously on the caller's thread; any other value posts the
         * refresh instead, so 5000 runs it about five seconds later.
         */
        fun refreshAdDelayed(host: BannerHost, delayMs: Long) {
            if (delayMs == 0L) {
                refreshAd(host)
            } else {
                // The no-argument Handler binds to the calling thread's Looper, so this path must
                // be called from a thread that has one, such as the main thread.
                Handler().postDelayed({
                    runRefreshAd(
                        host
                    )
                }, delayMs)
            }
        }

        private fun runRefreshAd(host: BannerHost) {
            refreshAd(host)
        }

        fun clearAdContainer(host: BannerHost) {
            host.getAdContainer()?.removeAllViews()
        }

        /**
         * A height of 0 hides the template but keeps it in the layout, so populateNativeAd can
         * expand it again.
         */
        fun collapseNativeAd(host: BannerHost) {
            val nativeView = host.findAdView(host.getTemplateViewId())

            val template: TemplateView = nativeView as? TemplateView ?: return
            var params = template.getLayoutParams() as RelativeLayout.LayoutParams
            params.height = 0
            template.setLayoutParams(params)
        }
    }

} // interface BannerHost
