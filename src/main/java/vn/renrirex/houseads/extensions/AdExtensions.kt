/*
 * Event reports to the ad server, target URL launches and the JSONObject parsers of the ad models.
 */
package vn.renrirex.houseads.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import vn.renrirex.houseads.helpers.Helpers
import vn.renrirex.houseads.modals.AdPayload
import vn.renrirex.houseads.modals.BannerModal
import vn.renrirex.houseads.modals.InterstitialModal
import vn.renrirex.houseads.modals.RenrirexAdModal

/**
 * POSTs the event to {baseUrl}/api/events; it blocks, so callers run it off the main thread, and a
 * failure is only logged.
 */
fun sendAdEventRequest(baseUrl: String, adId: String, adUnitId: String, type: AdEventType) {
    try {
        val body = JSONObject()
            .put("ad_id", adId)
            .put("ad_unit_id", adUnitId)
            .put("event_type", type.name.lowercase())
            .toString()
        val connection = URL("$baseUrl/api/events").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        Helpers.printLog("sendAdEventRequest $type $adId: HTTP ${connection.responseCode}")
        connection.disconnect()
    } catch (e: Exception) {
        Helpers.printLog("sendAdEventRequest $type $adId failed: $e")
    }
}

val String.hasHttpSign: Boolean
    get() = startsWith("http://") || startsWith("https://")

fun openAdsTargetUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Runs read, giving null when a key it reads is missing or of the wrong type.
 */
private inline fun <T> JSONObject.readOrNull(read: JSONObject.() -> T): T? = try {
    read()
} catch (e: JSONException) {
    null
}

fun JSONObject.getAdFromResponse(): RenrirexAdModal? = readOrNull {
    RenrirexAdModal(
        budget = getDouble("budget"),
        category = getString("category"),
        click_through_rate = getDouble("click_through_rate"),
        content_url = getString("content_url"),
        cpc = getDouble("cpc"),
        created_at = getString("created_at"),
        description = getString("description"),
        display_duration = getInt("display_duration"),
        id = getString("id"),
        image_url = if (isNull("image_url")) null else getString("image_url"),
        is_active = getBoolean("is_active"),
        owner_id = getString("owner_id"),
        target_url = getString("target_url"),
        title = getString("title"),
        updated_at = getString("updated_at"),
    )
}

fun JSONObject.getBannerModal(): BannerModal? = readOrNull { BannerModal(getString("packageOrUrl")) }

fun JSONObject.getInterstitialModal(): InterstitialModal? = readOrNull {
    InterstitialModal(getString("interstitialImageUrl"), getString("packageOrUrl"))
}

fun JSONObject.getDialogModal(): AdPayload? = readOrNull {
    AdPayload(getString("adId"), getString("contentUrl"), getString("targetUrl"))
}
