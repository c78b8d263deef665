/*
 * Starts ExampleActivity under Robolectric, the Android host here, against the stand-in ad server,
 * runs its main looper for 15 seconds of banner rotation, and prints the stand-in's event lines.
 * The README's example command runs it; it is the example, not a test, and asserts nothing.
 */
package vn.renrirex.houseads.example

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.renrirex.adview.R
import vn.renrirex.houseads.StandIn

@RunWith(RobolectricTestRunner::class)
class HouseAdsExample {
    @Test
    fun run() {
        println("Ad server: ${StandIn.use()}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var pageFinished = false
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20) // the ad server answers in real time
            // Robolectric's WebView loads no page, so the host reports the interstitial's page as loaded.
            val webView = activity.supportFragmentManager.fragments.firstOrNull()?.view?.findViewById<WebView>(R.id.wv_ads_holder)
            if (webView != null && !pageFinished) {
                pageFinished = true
                webView.webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            }
        }
        Thread.sleep(500)
        println("Ad server events:")
        StandIn.lines.forEach { println("  $it") }
    }
}
