package util

import ads.FloatCallback

/**
 * An activity with a floating action button that moves with its lists' scrolling.
 */
interface ActivityWithFAB : FloatCallback {
    fun onContentScrolled(dy: Int) {
        accept(dy.toFloat())
    }

    fun onListScrolled(dy: Int) {
        accept(dy.toFloat())
    }
}
