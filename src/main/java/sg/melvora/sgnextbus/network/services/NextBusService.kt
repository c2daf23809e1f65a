/*
 * Declares the Retrofit calls to the bus backend. Each method sends one GET with its arguments as
 * query parameters and returns an RxJava Single that emits the parsed response once or signals an
 * error. No request is made until the Single is subscribed. Arrival times use the ETA path. Nearby
 * stops, keyword search, service directions, services at a stop and the stops along one direction
 * use the datamall paths.
 */
package sg.melvora.sgnextbus.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import sg.melvora.sgnextbus.network.model.response.ArrivalTimeResponse
import sg.melvora.sgnextbus.network.model.response.NearbyStopsResponse
import sg.melvora.sgnextbus.network.model.response.SearchResponse
import sg.melvora.sgnextbus.network.model.response.ServiceAllDirectionsResponse
import sg.melvora.sgnextbus.network.model.response.ServiceDirectionResponse
import sg.melvora.sgnextbus.network.model.response.ServicesAtStopResponse

interface NextBusService {
    @GET("sgnextbus/android/ETA")
    fun getArrivalTime(@Query("busstop") busStop: String, @Query("svc") svc: String): Single<ArrivalTimeResponse>

    @GET("datamall/nearbyStops")
    fun getNearbyStops(@Query("lat") lat: Double, @Query("lon") lon: Double): Single<NearbyStopsResponse>

    @GET("datamall/search")
    fun search(@Query("keyword") term: String): Single<SearchResponse>
    
    @GET("datamall/directions")
    fun getDirections(@Query("svc") svc: String): Single<ServiceAllDirectionsResponse>

    @GET("datamall/servicesAtStop")
    fun getServicesAtStop(@Query("busstop") busStop: String): Single<ServicesAtStopResponse>
    
    @GET("datamall/routes")
    fun getBusDirectionStops(@Query("svc") svc: String, @Query("did") direction: Int): Single<ServiceDirectionResponse>
}
