package vn.renrirex.houseads

import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import vn.renrirex.adview.R
import vn.renrirex.houseads.base.BaseAdManager
import vn.renrirex.houseads.modals.RenrirexAdModal

@RunWith(RobolectricTestRunner::class)
class AdLoadingTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /** Points the library at a server that answers every request with body, and loads a banner. */
    private fun failureOfAnswer(body: String?): String {
        val baseUrl = if (body == null) {
            ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" } // nothing listens there any more
        } else {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            servers += server
            "http://127.0.0.1:${server.address.port}"
        }
        System.setProperty("renrirex.base_url", baseUrl)
        val listener = RecordingListener()
        RenrirexBannerAd(android.widget.FrameLayout(activity), "banner-unit", listener)
        await { listener.calls.isNotEmpty() }
        return listener.calls.single()
    }

    @Test
    fun adsLoadFromTheServerByTypeAndCount() {
        StandIn.use()
        val listener = RecordingListener()
        val banner = RenrirexBannerAd(android.widget.FrameLayout(activity), "banner-unit", listener)
        val interstitial = RenrirexInterstitialAd.loadAd(activity, "inter-unit", listener)
        await { banner.isAdLoaded && interstitial.isAdLoaded }
        assertEquals(listOf("banner-1", "banner-2"), banner.modalArrayList.map { (it as RenrirexAdModal).id })
        assertEquals(listOf("interstitial-1"), interstitial.modalArrayList.map { (it as RenrirexAdModal).id })
        assertEquals(2, listener.calls.count { it == "loaded HOUSE_ADS" })
    }

    @Test
    fun answersThatGiveNoAdsAreReportedAsFailures() {
        val noResponse = "failed HOUSE_ADS " + activity.getString(R.string.error_null_response)
        assertEquals(noResponse, failureOfAnswer(null))
        assertEquals(noResponse, failureOfAnswer(""))
        assertEquals("failed HOUSE_ADS Missing 'ads' array", failureOfAnswer("""{"ad_unit_id": "banner-unit"}"""))
        assertTrue(failureOfAnswer("<html>busy</html>").startsWith("failed HOUSE_ADS Value <html>"))
    }

    @Test
    fun aBlankUrlIsRefused() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            object : BaseAdManager(activity, " ", "banner-unit") {
                override fun stopAd() = Unit
                override fun showNextAd() = Unit
            }
        }
        assertEquals(activity.getString(R.string.error_url_blank), error.message)
    }
}
