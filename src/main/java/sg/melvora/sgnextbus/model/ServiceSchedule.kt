package sg.melvora.sgnextbus.model

import com.google.gson.annotations.SerializedName

/**
 * Class representing the schedule for a service for Weekdays, Saturdays and Sundays.
 */
class ServiceSchedule {

    /**
     * Gson fills each field from its named JSON key, for example WD_FirstBus; a missing key leaves
     * the field null.
     */
    @SerializedName("SAT_FirstBus")
    var satFirstBus: String? = null
    @SerializedName("SAT_LastBus")
    var satLastBus: String? = null
    @SerializedName("SUN_LastBus")
    var sunLastBus: String? = null
    @SerializedName("SUN_FirstBus")
    var sunFirstBus: String? = null
    @SerializedName("WD_FirstBus")
    var wdFirstBus: String? = null
    @SerializedName("WD_LastBus")
    var wdLastBus: String? = null
}
