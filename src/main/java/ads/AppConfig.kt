package ads

/**
 * App-wide settings and the keys of the extras passed between screens.
 */
object AppConfig {
    /** Base URL of the bus arrival (ETA) server. */
    var etaBaseUrl = "http://localhost:8080/"
    /** Interval of the periodic arrival-time reload, and the age under which a reload is skipped. */
    var requestTimeoutMs: Long = 30000
    /** Interval of NotifyService's polling. */
    var pollIntervalMs: Long = 30000
    /** Interval of the bus positions' polling on the map. */
    var refreshIntervalMs: Long = 10000
    var debugEnabled = false
    /** In debug, a monitored pair farther than this from the last location stops being monitored. */
    var distanceMeters = 1000.0
    /** Pages the group pager keeps on each side of the shown one. */
    var cacheVersion = 2
    var mapZoom = 16

    fun getCacheExpiryMs(): Long = 60000

    /** A bookmarked stop within this many metres of the last location is monitored in background. */
    fun getNotifyDistance(): Double = 500.0

    object BundleKeys {
        val serviceKey = "service"
        val stopKey = "stop"
        val groupKey = "group"
        val busKey = "bus"
        val busStopKey = "busStop"
        val busListKey = "busList"
        val addBookmarkModeKey = "addBookmarkMode"
        val directionKey = "direction"
        val timingKey = "timing"
        val stopsKey = "stops"
        val mapBundleKey = "mapBundle"
        val bundleStopKey = "bundleStop"
        val bundleServicesKey = "bundleServices"
    }
}
