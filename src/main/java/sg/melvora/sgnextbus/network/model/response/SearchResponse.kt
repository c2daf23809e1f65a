/*
 * Gson target for search results with a list of services and a list of stops. Both lists start
 * empty rather than null.
 */
package sg.melvora.sgnextbus.network.model.response

import com.google.gson.annotations.SerializedName
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop

class SearchResponse {

    @SerializedName("services")
    var serviceList: MutableList<Service>? = ArrayList()

    @SerializedName("stops")
    var stopList: MutableList<Stop>? = ArrayList()
}
