/*
 * Builds the Retrofit client for the arrival-time API on first use and keeps it until
 * AppConfig.etaBaseUrl changes, then rebuilds it against the new URL. Each successful fetch is
 * reported to analytics with the stop, the service and the caller's tag.
 */
package api

import ads.AnalyticsHelper
import ads.AppConfig
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import sg.melvora.sgnextbus.network.model.response.ArrivalTimeResponse
import sg.melvora.sgnextbus.network.services.NextBusService

/**
 * Arrival times from the ETA server at AppConfig.etaBaseUrl. A null service asks for every
 * service at the stop. Requests run on the IO scheduler.
 */
object ArrivalTimeService {
    private var baseUrl: String? = null
    private var service: NextBusService? = null

    fun fetchArrivalTimes(stopId: String, serviceNo: String?, tag: String): Single<ArrivalTimeResponse> {
        // A null service number goes out as an empty string.
        return nextBusService().getArrivalTime(stopId, serviceNo ?: "")
            .doOnSuccess { AnalyticsHelper.instance.logArrivalTimeLoaded(stopId, serviceNo, tag) }
    }

    /**
     * Synchronized so that concurrent callers cannot build two clients or read a baseUrl and
     * service that belong to different URLs.
     */
    @Synchronized
    private fun nextBusService(): NextBusService {
        // Comparing against the stored URL makes a change of etaBaseUrl at runtime take effect on
        // the next fetch.
        if (service == null || baseUrl != AppConfig.etaBaseUrl) {
            baseUrl = AppConfig.etaBaseUrl
            service = Retrofit.Builder()
                .baseUrl(AppConfig.etaBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(NextBusService::class.java)
        }
        return service!!
    }
}
