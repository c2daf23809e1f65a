/*
 * Retrofit call that fetches the route file for one service, parsed as a map of RouteDetails keyed
 * by string.
 */
package sg.melvora.sgnextbus.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import sg.melvora.sgnextbus.network.model.intermediate.RouteDetails

interface BusRouterService {
    @GET("data/2/bus-services/{svc}.json")
    fun getServiceRoute(@Path("svc") svc: String): Single<Map<String, RouteDetails>>
}
