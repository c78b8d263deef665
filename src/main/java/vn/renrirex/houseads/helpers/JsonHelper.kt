/*
 * Fetches the ad server's JSON answers.
 */
package vn.renrirex.houseads.helpers

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JsonHelper {
    /**
     * Returns the body of a GET of url, read off the main thread, or "" when the request fails.
     */
    suspend fun getJsonObject(url: String): String = withContext(Dispatchers.IO) {
        try {
            URL(url).readText()
        } catch (e: Exception) {
            Helpers.printLog("JsonHelper getJsonObject $url failed: $e")
            ""
        }
    }
}
