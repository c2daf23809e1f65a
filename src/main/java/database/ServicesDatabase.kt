/*
 * Company lookups go through the companies property, which parses the file on first access and
 * then reuses the parsed array.
 */
package database

import sg.melvora.sgnextbus.model.Company
import java.io.File

/**
 * Reads the companies section of the services JSON file and caches it.
 */
object ServicesDatabase {

    private val TAG = "ServicesDatabase"
    /**
     * Must be assigned before companies or getCompany is first used, or the lateinit access
     * throws.
     */
    lateinit var servicesFile: File

    private var cachedCompanies: Array<sg.melvora.sgnextbus.model.Company>? = null

    val companies: Array<sg.melvora.sgnextbus.model.Company>?
        get() {
            // A failed read leaves the cache null, so the next access tries the file again.
            if (cachedCompanies == null)
                cachedCompanies = JsonFileReader.readSection(servicesFile, "companies", Array<sg.melvora.sgnextbus.model.Company>::class.java)
            return cachedCompanies
        }

    /**
     * Scans in order and returns the first company whose id equals cid, or null when none matches
     * or the section could not be read.
     */
    fun getCompany(cid: Int): Company? {
        val companies = companies ?: return null
        for (company in companies) {
            if (company.id == cid) {
                return company
            }
        }
        return null
    }
}
