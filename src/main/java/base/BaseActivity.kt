/*
 * Gives activities the hooks of a banner-ad host. It stores the ad container and banner view it is
 * handed and reports the layout ids the ad helper looks for. Showing, hiding and refreshing are
 * passed on to BannerHost.BannerAdHelper. Subclasses change the refresh delay by overriding
 * delayMillis or getRefreshIntervalMs.
 */
package base

import ads.BannerHost
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import sg.melvora.sgnextbus.R

/**
 * An activity that shows ads through BannerHost: on resume the ad is refreshed after
 * getRefreshIntervalMs().
 */
open class BaseActivity : AppCompatActivity(), BannerHost {
    private var adContainer: FrameLayout? = null
    private var adView: AdView? = null

    /**
     * Zero by default, so a resumed activity schedules its refresh with no delay unless a subclass
     * overrides this.
     */
    open val delayMillis: Long
        get() = 0

    open fun getRefreshIntervalMs(): Long = delayMillis

    open fun scheduleRefresh(delay: Long) {
        BannerHost.BannerAdHelper.refreshAdDelayed(this, delay)
    }

    override fun onResume() {
        super.onResume()
        scheduleRefresh(getRefreshIntervalMs())
    }

    override fun onDestroy() {
        // adView is null until setBannerView has run, and then nothing is destroyed here.
        adView?.destroy()
        super.onDestroy()
    }

    override fun getActivity(): Activity? = this

    override fun getAdContainer(): FrameLayout? = adContainer

    override fun findAdView(viewId: Int): View? = findViewById(viewId)

    override fun getContainerViewId(): Int = R.id.fragment_banner_adview_container

    override fun getTemplateViewId(): Int = R.id.fragment_adview

    override fun getBannerView(): AdView? = adView

    override fun setBannerView(adView: AdView?) {
        this.adView = adView
    }

    override fun setNativeContainer(view: FrameLayout?) {
        adContainer = view
    }

    override fun showAd() {
        BannerHost.BannerAdHelper.clearAdContainer(this)
    }

    override fun hideAd() {
        BannerHost.BannerAdHelper.collapseNativeAd(this)
    }
}
