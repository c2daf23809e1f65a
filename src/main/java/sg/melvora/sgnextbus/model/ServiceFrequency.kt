package sg.melvora.sgnextbus.model

import com.google.gson.annotations.SerializedName

/**
 * Class representing the various frequency of the bus for different times.
 */
class ServiceFrequency {
    /**
     * Gson fills each field from its named JSON key; a missing key leaves the field null.
     */
    @SerializedName("PM_Offpeak_Freq")
    var pmOffPeak: String? = null
    @SerializedName("PM_Peak_Freq")
    var pmPeak: String? = null
    @SerializedName("AM_Offpeak_Freq")
    var amOffpeak: String? = null
    @SerializedName("AM_Peak_Freq")
    var amPeak: String? = null
}
