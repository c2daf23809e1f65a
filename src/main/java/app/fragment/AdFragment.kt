/*
 * Base fragment that hosts a banner or native ad and ties ad work to the fragment lifecycle. It
 * stores the AdView and native container it receives through the BannerHost setters. For show,
 * hide and refresh it hands itself to BannerHost.BannerAdHelper. On resume it schedules a delayed
 * refresh when auto-refresh is on. When its view is destroyed it empties viewCache, and when it is
 * destroyed it destroys the banner.
 */
package app.fragment

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import ads.BannerHost
import com.google.android.gms.ads.AdView
import sg.melvora.sgnextbus.R

/**
 * The fragment implements BannerHost itself, so it is the object passed to every BannerAdHelper
 * call here.
 */
open class AdFragment : Fragment(), BannerHost {
    /**
     * Cleared by clearViews() in onDestroyView; subclasses can override clearViews to release more.
     */
    var viewCache = linkedMapOf<Int, View?>()

    /**
     * These layout ids are returned by getTemplateViewId and getContainerViewId respectively.
     */
    private val adContainerId = R.id.fragment_adview
    private val bannerContainerId = R.id.fragment_banner_adview_container
    private var adContainer: FrameLayout? = null
    private var adView: AdView? = null
    /**
     * This field is never assigned after its declaration, so the refresh delay stays 0 unless a
     * subclass overrides getStartTime.
     */
    private var startTime: Long = 0
    /**
     * This field is also never changed here, so refresh stays on unless a subclass overrides
     * isAutoRefresh.
     */
    private var autoRefresh = true

    /**
     * Returns null until setBannerView has been given a view.
     */
    override fun getBannerView() = adView

    override fun getAdContainer(): FrameLayout? {
        return adContainer
    }

    override fun setBannerView(adView: AdView?) {
        this.adView = adView
    }

    override fun setNativeContainer(adContainer: FrameLayout?) {
        this.adContainer = adContainer
    }

    override fun getTemplateViewId() = adContainerId

    override fun findAdView(id: Int): View? {
        // Returns null before the fragment's view is created and after it is destroyed, because
        // view is null in both cases.
        return view?.findViewById(id)
    }


    override fun showAd() {
        BannerHost.BannerAdHelper.clearAdContainer(this)
    }

    override fun hideAd() {
        BannerHost.BannerAdHelper.collapseNativeAd(this)
    }

    override fun onDestroy() {
        // Destroys the banner before super.onDestroy(); this is skipped when no banner view is set.
        getBannerView()?.destroy()
        super.onDestroy()
    }

    /**
     * super runs first, and then viewCache is emptied so that views from the destroyed hierarchy
     * are no longer held.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume() finishes and passes getStartTime() as the delay, for example 0 by
        // default.
        if (isAutoRefresh()) {
            scheduleRefresh(getStartTime())
        }
    }

    override fun getContainerViewId(): Int {
        return bannerContainerId
    }

    /**
     * An override should call super, or viewCache will no longer be cleared when the view is
     * destroyed.
     */
    open fun clearViews() {
        viewCache.clear()
    }

    open fun isAutoRefresh(): Boolean {
        return autoRefresh
    }

    open fun getStartTime(): Long {
        return startTime
    }

    /**
     * The default implementation passes the delay straight to refreshAdDelayed. Subclasses can
     * override it to change how the refresh is scheduled.
     */
    open fun scheduleRefresh(delay: Long) {
        BannerHost.BannerAdHelper.refreshAdDelayed(this, delay)
    }
}
