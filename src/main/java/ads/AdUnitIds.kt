/*
 * Exposes the string resource ids of the banner and native ad unit ids; callers resolve them with
 * getString.
 */
package ads

import sg.melvora.sgnextbus.R

object AdUnitIds {

    private val BANNER_AD_UNIT_ID = R.string.ADMOB_BANNER_AD_UNIT_ID

    private val NATIVE_AD_UNIT_ID = R.string.ADMOB_NATIVE_AD_UNIT_ID

    val bannerAdUnitId: Int
        get() {
            return BANNER_AD_UNIT_ID
        }

    val nativeAdUnitId: Int
        get() {
            return NATIVE_AD_UNIT_ID
        }
}
