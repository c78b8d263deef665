package vn.renrirex.houseads

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.renrirex.adview.R

@RunWith(RobolectricTestRunner::class)
class RenrirexBannerAdTest {
    private val listener = RecordingListener()
    private lateinit var baseUrl: String
    private lateinit var activity: FragmentActivity
    private lateinit var container: FrameLayout
    private lateinit var banner: RenrirexBannerAd

    @Before
    fun loadBanner() {
        baseUrl = StandIn.use()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
        banner = RenrirexBannerAd(container, "banner-unit", listener)
        banner.loadAd()
        await { "loaded HOUSE_ADS" in listener.calls }
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun webView(): WebView = container.getChildAt(0).findViewById(R.id.wv_ads_holder)

    @Test
    fun showsTheAdsInTurn() {
        assertEquals(0, container.childCount)
        advance(1)
        val webView = webView()
        assertEquals("$baseUrl/ads/banner-1/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("loaded HOUSE_ADS", "impression banner-1"), listener.calls)
        StandIn.awaitEvent("display", "banner-1", "banner-unit")

        advance(3) // banner-1's display_duration
        assertSame(webView, webView())
        assertEquals("$baseUrl/ads/banner-2/index.html", shadowOf(webView).lastLoadedUrl)
        advance(5) // banner-2's; the inactive banner-3 is never sent
        assertEquals("$baseUrl/ads/banner-1/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, container.childCount)
    }

    @Test
    fun aClickOpensTheTargetOrReportsAnInvalidOne() {
        advance(1)
        assertFalse(webView().webViewClient.shouldOverrideUrlLoading(webView(), navigation("https://example.com/page")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/weather", intent.dataString)
        assertEquals(listOf("clicked banner-1", "opened banner-1"), listener.calls.takeLast(2))
        StandIn.awaitEvent("click", "banner-1", "banner-unit")

        advance(3) // banner-2 links to a store, not to http(s)
        webView().webViewClient.shouldOverrideUrlLoading(webView(), navigation("kalapaads://adclick"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("clicked banner-2", "failed banner-2 Invalid target url"), listener.calls.takeLast(2))
    }

    @Test
    fun stopEmptiesTheContainerUntilTheNextAd() {
        advance(1)
        banner.stopAd()
        assertEquals(0, container.childCount)
        advance(30)
        assertEquals(0, container.childCount)
        banner.showNextAd()
        assertEquals(1, container.childCount)
    }

    @Test
    fun theAdaptiveWidthSetsTheBannerSize() {
        // Width in dp to height in dp, one of each branch of the height rule (the screen is mdpi).
        val heights = listOf(300 to 50, 400 to 63, 500 to 68, 600 to 77, 650 to 81, 700 to 87, 800 to 90)
        for ((width, height) in heights) {
            banner.setAdaptiveAdSizeWidth(width)
            banner.showNextAd()
            shadowOf(Looper.getMainLooper()).idle()
            val params = webView().layoutParams
            assertEquals("width of $width", width to height, params.width to params.height)
        }
    }
}
