/*
 * Wraps BusGuideDB queries in asynchronous calls that do their database work on one shared
 * background thread and report results on the Android main thread. Most public methods launch a
 * coroutine on threadPoolContext, open their own BusGuideDB, and turn the list-of-map rows it
 * returns into model objects through the private parse and build helpers. They then post the
 * result through mainHandler and close the database in finally. The composite searches chain these
 * calls and merge several callbacks into one completion. replaceDB copies a downloaded database
 * over the live file and raises DBUpdaterService.isUpdatingDBFromGitHub meanwhile; getNearbyStops
 * reads that flag to decide whether an SQLite error should be retried.
 */
package ads

import android.content.Context
import android.database.sqlite.SQLiteException
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import ads.AppLog.logger
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import sg.melvora.sgnextbus.model.Company
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Road
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.ServiceFrequency
import sg.melvora.sgnextbus.model.ServiceSchedule
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.DBUpdaterService

/**
 * Holds no instance state; every entry point lives in the companion object, so callers use
 * DBModelHelper.getNearbyStops(...) and so on without creating an instance.
 */
class DBModelHelper {

    companion object {
        private val TAG = "DBModelHelper"
        /**
         * Every completion handler is delivered through this handler, so callers can touch UI
         * state from their callbacks, and the combined searches can keep their done flags
         * unsynchronised.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * A pool of exactly one thread, so all coroutines launched here run one after another in
         * launch order. A database replacement and a query therefore never run on this context at
         * the same time.
         */
        private val threadPoolContext = newFixedThreadPoolContext(1,"DBModelHelper.threadPoolContext")

        /**
         * Collects up to max stops within dist of the point, each paired with the services that
         * call there. If none are found it widens the radius by step and queries again, so the
         * handler is called only once some stops turn up or an SQLite error ends the search.
         */
        fun getNearbyStops(context: Context, lat: Double, lng: Double, dist: Int, step : Int, max: Int, completionHandler: (LinkedList<Pair<Stop, Array<Service>>>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                // Set only in the catch branch below and read in finally, after the database has
                // been closed, so a retry never starts while this connection is still open.
                var forceRetry = false
                val stopsServicePair = LinkedList<Pair<Stop, Array<Service>>>()
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.getNearbyStops(lat, lng, dist)
                    Log.v(TAG, "Nearby Stops within ${dist}m : $cursor")
                    for (stopInfo in cursor) {
                        // Rows that are not maps yield null from parseStop and are skipped without
                        // counting toward max.
                        val stop = parseStop(stopInfo) ?: continue
                        val serviceCursor = busDB.getBusesForStop(stop.id)
                        // Each stop costs one extra query for its services, plus one more per
                        // service inside buildServices.
                        val services = buildServices(serviceCursor, busDB)
                        stopsServicePair.add(Pair(stop, services.toTypedArray()))
                        // Stops as soon as max pairs are collected; with max 0 the first stop is
                        // still added, because the check comes after the add.
                        if (stopsServicePair.size >= max) break
                    }
                    // The empty-result decision is made on the main thread, and each widened
                    // search is a fresh call that launches a new coroutine, so the background
                    // thread is never held while waiting.
                    mainHandler.post {
                        if (stopsServicePair.size == 0) {
                            // if there are no stops found within this distance, try a larger distance
                            if (dist + step < 4000)
                                // Widens the radius linearly below 4000. With dist 500 and step
                                // 500 the radius goes 1000, 1500, and so on. At dist 3500 the sum
                                // 4000 fails the check, so the next call uses dist 4000 with a
                                // step of 5000000, and any further retry jumps straight to
                                // 5004000.
                                getNearbyStops(context, lat, lng, dist + step, step, max, completionHandler)
                            else
                                getNearbyStops(context, lat, lng, dist + step,5000000, max, completionHandler)
                        } else {
                            completionHandler(stopsServicePair)
                        }
                    }
                } catch (e: SQLiteException) {
                    // While the file is being overwritten, an SQLite error is treated as
                    // transient: no callback is sent and the same query is scheduled again.
                    if (DBUpdaterService.isUpdatingDBFromGitHub) {
                        logger.debug(TAG, "Error in getNearbyStops while DBUpdaterService is replacing file. DB may be temporarily corrupted. Try again.")
                        forceRetry = true
                    } else {
                        logger.debug(TAG, "Error in getNearbyStops: ${e.localizedMessage}")
                        // Outside an update, the error ends the search, and the handler receives
                        // whatever pairs were collected before the failure, possibly none.
                        mainHandler.post { completionHandler(stopsServicePair) }
                    }
                } finally {
                    busDB.close()
                    if (forceRetry)
                        // Retries after one second with the original dist and step, so the radius
                        // search starts over instead of resuming.
                        mainHandler.postDelayed({
                            logger.debug(TAG, "Retrying getNearbyStops now")
                            getNearbyStops(context,lat,lng,dist,step,max,completionHandler)
                        },1000)
                }
            }
        }

        /**
         * Loads the route variants of one bus number as Direction objects; on an SQLite error the
         * handler gets an empty list.
         */
        fun getDirections(context: Context, busNumber: String, completionHandler: (List<Direction>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val directions = busDB.getDirections(busNumber)
                    val routes = parseDirections(directions)
                    mainHandler.post { completionHandler(routes) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getDirections: ${e.localizedMessage}")
                    mainHandler.post { completionHandler(arrayListOf()) }
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Like getNearbyStops but bounded by a rectangle, with no limit on count and no widening,
         * so an empty rectangle yields an empty list.
         */
        fun getStopsNear(context: Context, latLngBounds: LatLngBounds, completionHandler: (LinkedList<Pair<Stop, Array<Service>>>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val stopsServicePair = LinkedList<Pair<Stop, Array<Service>>>()
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.getStopsInBounds(latLngBounds)
                    Log.v(TAG, "Nearby Stops within $latLngBounds")
                    for (stopInfo in cursor) {
                        val stop = parseStop(stopInfo) ?: continue
                        val serviceCursor = busDB.getBusesForStop(stop.id)
                        val services = buildServices(serviceCursor, busDB)
                        stopsServicePair.add(Pair(stop, services.toTypedArray()))
                    }
                    mainHandler.post { completionHandler(stopsServicePair) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getStopsNear: ${e.localizedMessage}")
                    // Passes the pairs gathered before the error, so a partial list is possible
                    // here.
                    mainHandler.post { completionHandler(stopsServicePair) }
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Geocodes the text and returns the stops inside a small box around the match. Text of
         * five characters or fewer returns null at once, on the calling thread, without geocoding.
         */
        fun searchStopsByAddress(context: Context, address: String, completionHandler: (List<Stop>?) -> Unit) {
            if (address.length <= 5) {
                return completionHandler(null)
            }
            // The geocoding runs on the calling thread, not on threadPoolContext; only the
            // following stop lookup is moved to the background.
            geocodeAddress(context, address) {
                if (it != null) {
                    // The box spans 0.003 degrees on each side of the point in both axes, 0.006
                    // degrees wide in total. For a point at 1.300, 103.800 the corners are 1.297,
                    // 103.797 and 1.303, 103.803.
                    val lowerLeft = LatLng(it.latitude - 0.003, it.longitude - 0.003)
                    val upperRight = LatLng(it.latitude + 0.003, it.longitude + 0.003)
                    getStopsNear(context, LatLngBounds(lowerLeft, upperRight)) { pairs ->
                        val stops = ArrayList<Stop>()
                        pairs.forEach { pair ->
                            stops.add(pair.first)
                        }
                        // getStopsNear already calls back on the main thread; this second post
                        // only defers delivery by one more message.
                        mainHandler.post { completionHandler(stops) }
                    }
                } else {
                    // A failed or ambiguous geocode is reported as null rather than as an empty
                    // list, which lets callers tell "no address" apart from "no stops there".
                    mainHandler.post { completionHandler(null) }
                }

            }
        }

        private fun geocodeAddress(context: Context, name: String, callback: (LatLng?) -> Unit) {
            val geocoder = Geocoder(context, Locale.getDefault())
            try {
                // Appends ", Singapore" to bias the geocoder and asks for at most one match.
                val result = geocoder.getFromLocationName("$name, Singapore", 1)
                // Only an exact single result counts; an empty list falls through to
                // callback(null), and any thrown exception is logged and also ends in null.
                if (result!!.size == 1) {
                    val address = result[0]
                    callback(LatLng(address.latitude, address.longitude))
                    return
                }
            } catch (e: Exception) {
                logger.debug(TAG, "Unable to geocode address: $name")
            }
            callback(null)
        }

        /**
         * Runs the keyword search on stop rows; an SQLite error gives an empty list instead of a
         * missed callback.
         */
        fun searchStops(context: Context, keyword: String, completionHandler: (List<Stop>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.searchStops(keyword)
                    val stops = arrayListOf<Stop>()
                    for (stopInfo in cursor) {
                        val stop = parseStop(stopInfo) ?: continue
                        stops += stop
                    }
                    mainHandler.post { completionHandler(stops) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in searchStops: ${e.localizedMessage}")
                    mainHandler.post { completionHandler(arrayListOf()) }
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Fires three kinds of callback: stops from the address search, and services then stops
         * from the keyword search. completionHandler runs once both the address branch and the
         * database branch have reported.
         */
        fun searchServicesAndStopIncludingAddress(context: Context, keyword: String,stopsResultHandler: (List<Stop>) -> Unit, servicesResultHandler: (List<Service>) -> Unit,completionHandler: () -> Unit) {
            // Local flags captured by both lambdas; whichever branch finishes second sees the
            // other's flag set and calls completionHandler.
            var addressDone = false
            var servicesDone = false
            // When the keyword is five characters or fewer, this callback runs synchronously with
            // null, so addressDone is already true before the coroutine is launched.
            searchStopsByAddress(context,keyword) { stops ->
                if (stops!= null && stops.isNotEmpty())
                    stopsResultHandler(stops)
                addressDone = true
                if (servicesDone)
                    completionHandler()
            }

            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val servicesCursor = busDB.searchBuses(keyword)
                    val services = buildServices(servicesCursor,busDB)
                    // Services are posted before the stop query starts, so the UI can show them
                    // while stops are still loading.
                    mainHandler.post { servicesResultHandler(services) }
                    val stopsCursor = busDB.searchStops(keyword)
                    val stops = arrayListOf<Stop>()
                    for (stopInfo in stopsCursor) {
                        val stop = parseStop(stopInfo) ?: continue
                        stops += stop
                    }
                    mainHandler.post { stopsResultHandler(stops) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in searchServicesAndStops: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                    // Set in finally, so completion still fires after an SQLite error, even though
                    // servicesResultHandler is then never called. Both flags are read and written
                    // on the main thread, so completion fires exactly once.
                    mainHandler.post {
                        servicesDone = true
                        if (addressDone)
                            completionHandler()
                    }
                }
            }
        }

        /**
         * Merges the address search and the plain keyword search into one stream of stop lists,
         * then signals completion once both have answered.
         */
        fun searchStopsAndAddress(context: Context, keyword: String, stopsResultHandler: (List<Stop>) -> Unit,completionHandler: () -> Unit) {
            // completionHandler needs both callbacks. searchStops calls back with an empty list
            // on an SQLite error.
            var addressDone = false
            var keywordDone = false
            searchStopsByAddress(context,keyword) { stops ->
                if (stops!= null && stops.isNotEmpty())
                    stopsResultHandler(stops)
                addressDone = true
                if (keywordDone)
                    completionHandler()
            }
            searchStops(context, keyword) { stops ->
                stopsResultHandler(stops)
                keywordDone = true
                if (addressDone)
                    completionHandler()
            }
        }

        /**
         * Returns the stops of one route variant in the order the route query yields them;
         * direction is passed to the query as a string.
         */
        fun getBusDirectionStops(context: Context, busNumber: String, direction: Int, completionHandler: (List<Stop>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.getRouteStops(busNumber, direction.toString())
                    val stops = arrayListOf<Stop>()
                    for (stopInfo in cursor) {
                        val stop = parseStop(stopInfo) ?: continue
                        stops += stop
                    }
                    mainHandler.post { completionHandler(stops) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getBusDirectionStops: ${e.localizedMessage}")
                    mainHandler.post { completionHandler(arrayListOf()) }
                } finally {
                    busDB.close()
                }
            }
        }

        // decodes an encoded polyline string into its list of coordinates
        private fun decodePolyline(encoded: String): List<LatLng> {
            val len = encoded.length
            var index = 0
            var lat = 0
            var lng = 0
            val path = ArrayList<LatLng>()
            while (index < len) {
                var result = 0
                var shift = 0
                var b: Int
                do {
                    // Removes the 63 offset. Values of 0x20 and above carry the continuation bit,
                    // which the mask 0x1f strips before the chunk is placed at the current shift.
                    b = encoded[index++].toInt() - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                // Undoes the sign folding: an even result 4 decodes to 2, an odd result 3 decodes
                // to (3 shr 1).inv() = -2. Adding the value to lat keeps the running absolute
                // position.
                lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                result = 0
                shift = 0
                do {
                    b = encoded[index++].toInt() - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1
                // Coordinates are stored as integers scaled by 100000, so a running lat of 130000
                // becomes 1.3 degrees.
                path.add(LatLng(lat / 100000.0, lng / 100000.0))
            }
            return path
        }

        /**
         * Decodes the stored route line for one bus and direction; the handler gets null when the
         * database holds no polyline for it.
         */
        fun getRoutePolyline(context: Context, busNumber: String, direction: Int, completionHandler: (List<LatLng>?) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.getPolyline(busNumber, direction)
                    var path : List<LatLng>? = null
                    if (cursor != null) {
                        path = decodePolyline(cursor)
                    }
                    mainHandler.post { completionHandler(path) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getBusDirectionStops: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                }
            }
        }


        /**
         * Returns the services that stop at one stop, each with its direction ids and company
         * filled in by buildServices.
         */
        fun getServicesAtStop(context: Context, stopId: String, completionHandler: (List<Service>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val serviceCursor = busDB.getBusesForStop(stopId)
                    val services = buildServices(serviceCursor, busDB)
                    mainHandler.post { completionHandler(services.toList()) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getServicesAtStop: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Returns each stop of a route variant paired with the numbers of every bus service
         * calling there; rows that are not maps are skipped.
         */
        fun getBusDirectionStopsAndStopServices(context: Context, busNumber: String, direction: Int, completionHandler: (List<Pair<Stop, List<String>>>) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val cursor = busDB.getRouteStopsWithServices(busNumber, direction.toString())
                    val stopServicePairs = arrayListOf<Pair<Stop, List<String>>>()
                    for (stopInfoWithServices in cursor) {
                        if (stopInfoWithServices is HashMap<*, *>) {
                            val stopServicePair = parseStopWithServices(stopInfoWithServices)!!
                            stopServicePairs += stopServicePair
                        }
                    }
                    mainHandler.post { completionHandler(stopServicePairs) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getBusDirectionStopsAndStopServices: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Splits the ordered stops of a route into runs of consecutive stops that share a road.
         * Only adjacent stops are merged, so roads A, A, B, A give three groups: A with two stops,
         * B with one, A with one.
         */
        fun getRoadStops(context: Context, busNumber: String, direction: Int, completionHandler: (LinkedList<Pair<Road, Array<Stop>>>) -> Unit) {
            getBusDirectionStops(context, busNumber, direction) { stops ->
                val stopsGroupedByRoad = LinkedList<Pair<Road, MutableList<Stop>>>()
                // group stops by road
                for (stop in stops) {
                    // Assumes every route stop has a road name; a null road makes !! throw inside
                    // the callback on the main thread.
                    val rd = Road(stop.road!!)
                    if (stopsGroupedByRoad.size == 0) {
                        stopsGroupedByRoad.add(Pair(rd, ArrayList()))
                        stopsGroupedByRoad.last.second.add(stop)
                    } else {
                        // Compares the new road only with the last group, which is what keeps the
                        // grouping in route order instead of collecting all stops of a road
                        // together.
                        if (stopsGroupedByRoad.last.first == rd) {
                            stopsGroupedByRoad.last.second.add(stop)
                        } else {
                            stopsGroupedByRoad.add(Pair(rd, ArrayList()))
                            stopsGroupedByRoad.last.second.add(stop)
                        }
                    }
                }
                val stopsInGroupedFormat = LinkedList<Pair<Road, Array<Stop>>>()
                stopsGroupedByRoad.forEach {
                    stopsInGroupedFormat.add(Pair(it.first, it.second.toTypedArray()))
                }
                // Called directly, not posted, because getBusDirectionStops already delivers its
                // result on the main thread.
                completionHandler(stopsInGroupedFormat)
            }
        }


        /**
         * Fetches the first and last bus times and the headway ranges for one route variant in the
         * same coroutine, and hands both to the handler together.
         */
        fun getBusScheduleAndFrequency(context: Context, busNumber: String, direction: Int, completionHandler: (ServiceSchedule, ServiceFrequency) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val scheduleCursor = busDB.getTimes(busNumber, direction)
                    val freqCursor = busDB.getFrequency(busNumber, direction)
                    val schedule = parseSchedule(scheduleCursor)
                    val freq = parseFrequency(freqCursor)
                    mainHandler.post { completionHandler(schedule, freq) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getBusScheduleAndFrequency: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Looks up which direction of busNumber serves stopId and passes the integer from
         * getDirection unchanged.
         */
        fun getDirectionId(context: Context, busNumber: String, stopId: String, completionHandler: (Int) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val direction = busDB.getDirection(busNumber, stopId)
                    mainHandler.post { completionHandler(direction) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "Error in getDirectionId: ${e.localizedMessage}")
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Turns service rows into Service objects. For every row it runs a further getDirections
         * query so that each Service carries the ids of all its route variants, then attaches a
         * Company built from the same row.
         */
        private fun buildServices(servicesCursor: List<Any?>, busDB: BusGuideDB): List<Service> {
            val services = mutableListOf<Service>()
            for (cursor in servicesCursor) {
                if (cursor is HashMap<*, *>) {
                    // These casts assume the row holds a String bus number, an Int company id and
                    // a String company name; a value of another type throws ClassCastException.
                    val serviceNumber = cursor["bus_number"] as String
                    val serviceDirectionsCursor = busDB.getDirections(serviceNumber)
                    val directions = parseDirections(serviceDirectionsCursor)
                    // Copies the direction ids in query order. A service with two variants whose
                    // ids are 1 and 2 gets the array [1, 2].
                    val encodedDirectionIds = IntArray(directions.size)
                    for (i in directions.indices)
                        encodedDirectionIds[i] = directions[i].id
                    val companyId = cursor["company_id"] as Int
                    val service = Service(serviceNumber, companyId, false, encodedDirectionIds)
                    val companyName = cursor["company_name"] as String
                    service.company = Company(companyName, companyId)
                    services += service
                }
            }
            return services
        }

        /**
         * Builds a Stop from one map row and returns null for anything else, which lets callers
         * skip bad rows with ?: continue.
         */
        private fun parseStop(stopInfo: Any?): Stop? {
            if (stopInfo is HashMap<*, *>) {
                val id = stopInfo["real_stop_id"] as String
                val roadName = stopInfo["road_name"] as String
                val latRaw = stopInfo["latitude"]
                val lngRaw = stopInfo["longitude"]
                var lat = 0.0
                var lng = 0.0
                // Only the latitude is tested for null; when it is missing both coordinates stay
                // at 0.0.
                if (latRaw != null) {
                    lat = (latRaw as String).toDouble()
                    lng = (lngRaw as String).toDouble()
                }
                // Rewrites the stop name in title case word by word: "OPP CITY HALL" becomes "Opp
                // City Hall". Splitting on a single space keeps repeated spaces as empty words.
                val description = (stopInfo["stop_name"] as String).lowercase()
                val names = description.split(" ").map { it.capitalize() }
                val name = names.joinToString(" ")
                return Stop(name, id,roadName, lat, lng)
            }
            return null
        }

        /**
         * Reads the "services" list of a stop row. Its first element supplies the stop fields and
         * every map element adds its bus_number; a non-map row or an empty list yields null.
         */
        private fun parseStopWithServices(stopInfoWithServices: Any?): Pair<Stop, List<String>>? {
            var stopServicePair: Pair<Stop, List<String>>? = null
            if (stopInfoWithServices is HashMap<*, *>) {
                val servicesList: Any? = stopInfoWithServices["services"]
                if (servicesList is List<*>) {
                    if (servicesList.isNotEmpty()) {
                        val stop = parseStop(servicesList[0])
                        val services = mutableListOf<String>()
                        for (detailedService in servicesList) {
                            if (detailedService is HashMap<*, *>) {
                                services += detailedService["bus_number"] as String
                            }
                        }
                        stopServicePair = Pair(stop!!, services)
                    }
                }
            }
            return stopServicePair
        }

        /**
         * Copies the weekday, Saturday and Sunday first and last bus times as strings into a fresh
         * ServiceSchedule.
         */
        private fun parseSchedule(scheduleInfo: Any): ServiceSchedule {
            val schedule = ServiceSchedule()
            // A non-map value, or an empty map when no timetable row matches, leaves every
            // schedule field at its default.
            if (scheduleInfo is HashMap<*, *> && scheduleInfo.isNotEmpty()) {
                schedule.wdFirstBus = scheduleInfo["fbus_wd"] as String
                schedule.wdLastBus = scheduleInfo["lbus_wd"] as String
                schedule.satFirstBus = scheduleInfo["fbus_sat"] as String
                schedule.satLastBus = scheduleInfo["lbus_sat"] as String
                schedule.sunFirstBus = scheduleInfo["fbus_sp"] as String
                schedule.sunLastBus = scheduleInfo["lbus_sp"] as String
            }
            return schedule
        }

        /**
         * Joins each headway minimum and maximum into a "min - max" string, for example "5" and
         * "8" become "5 - 8". An empty map or a non-map value leaves the ServiceFrequency
         * defaults.
         */
        private fun parseFrequency(freqCursor: Any): ServiceFrequency {
            val freq = ServiceFrequency()
            if (freqCursor is HashMap<*, *>) {
                if (freqCursor.keys.size > 0) {
                    val amPeak = "${freqCursor["freq_am_peak_min"] as String} - ${freqCursor["freq_am_peak_max"] as String}"
                    val amOffPeak = "${freqCursor["freq_am_offpeak_min"] as String} - ${freqCursor["freq_am_offpeak_max"] as String}"
                    val pmPeak = "${freqCursor["freq_pm_peak_min"] as String} - ${freqCursor["freq_pm_peak_max"] as String}"
                    val pmOffPeak = "${freqCursor["freq_pm_offpeak_min"] as String} - ${freqCursor["freq_pm_offpeak_max"] as String}"
                    freq.amPeak = amPeak
                    freq.amOffpeak = amOffPeak
                    freq.pmPeak = pmPeak
                    freq.pmOffPeak = pmOffPeak
                }
            }
            return freq
        }

        /**
         * Maps each direction row to a Direction with its id and the road and stop names at both
         * ends, skipping non-map rows.
         */
        private fun parseDirections(directionsCursor: List<Any?>): List<Direction> {
            val directions = mutableListOf<Direction>()
            for (info in directionsCursor) {
                if (info is HashMap<*, *>) {
                    val startDir = info["direction"] as Int
                    val startStop = info["start_stop_name"] as String
                    val startStopRoad = info["start_road_name"] as String
                    val endStop = info["end_stop_name"] as String
                    val endStopRoad = info["end_road_name"] as String
                    directions += Direction(startDir, startStopRoad, startStop, endStopRoad, endStop)
                }
            }
            return directions
        }

        /**
         * Exposed as a static method for Java callers. Reports the version stored inside the local
         * database, or null when it cannot be read, which callers can treat as having no usable
         * database.
         */
        @JvmStatic
        fun getDBVersion(context: Context, completionHandler: (String?) -> Unit) {
            CoroutineScope(threadPoolContext).launch {
                val busDB = BusGuideDB(context)
                try {
                    busDB.open()
                    val version = busDB.getVersion()
                    logger.debug(TAG, "local storage db version $version")
                    mainHandler.post { completionHandler(version) }
                } catch (e: SQLiteException) {
                    logger.debug(TAG, "unable to read local version, likely there is no db ${e.localizedMessage}")
                    mainHandler.post { completionHandler(null) }
                } finally {
                    busDB.close()
                }
            }
        }

        /**
         * Overwrites the live database file with the downloaded copy on the same single thread as
         * the queries. It then records the version in preferences and logs an analytics event, and
         * only when the copy succeeded.
         */
        @JvmStatic
        fun replaceDB(version: String,temporaryDBPath: String, finalDBFile: File, context: Context) {
            CoroutineScope(threadPoolContext).launch {
                try {
                    // Raised before the copy begins, so a query that fails partway through sees
                    // the flag and retries instead of reporting an error.
                    DBUpdaterService.isUpdatingDBFromGitHub = true
                    val inStream = FileInputStream(temporaryDBPath)
                    val outStream = FileOutputStream(finalDBFile)

                    val buffer = ByteArray(1024)
                    var len: Int
                    while (true) {
                        len = inStream.read(buffer)
                        // read returns -1 at end of stream; the check also stops on a 0-byte read.
                        if (len <= 0) {
                            break
                        }
                        outStream.write(buffer, 0, len)
                    }
                    logger.debug(TAG, "REMOTE: DB replaced successfully")
                    outStream.close()
                    inStream.close()
                    // Saves the new version under DB_VERSION in the PREFS_PRIVATE file. commit
                    // writes synchronously, so the value is on disk before the analytics call.
                    val preferences = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.putString("DB_VERSION", version)
                    editor.commit()
                    AnalyticsHelper.instance.logDatabaseUpdated(version)
                } catch (e: IOException) {
                    logger.debug(TAG, "REMOTE: failed to replace db: $e")
                } finally {
                    // Cleared in finally, so an IOException during the copy still lets later query
                    // errors be reported normally instead of retried.
                    DBUpdaterService.isUpdatingDBFromGitHub = false
                }
            }
        }

    }

}
