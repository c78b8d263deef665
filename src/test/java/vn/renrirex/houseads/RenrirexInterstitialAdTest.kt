package vn.renrirex.houseads

import android.content.Intent
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.renrirex.adview.R

@RunWith(RobolectricTestRunner::class)
class RenrirexInterstitialAdTest {
    private val listener = RecordingListener()
    private lateinit var baseUrl: String
    private lateinit var activity: FragmentActivity

    @Before
    fun startActivity() {
        baseUrl = StandIn.use()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    private fun load(type: RenrirexInterstitialAdType = RenrirexInterstitialAdType.FULLSCREEN) =
        RenrirexInterstitialAd.loadAd(activity, "inter-unit", listener, type).also { ad -> await { ad.isReady } }

    private fun shown(type: String = "interstitial"): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("renrirex_$type") as DialogFragment?
    }

    private fun webView(type: String = "interstitial"): WebView = shown(type)!!.requireView().findViewById(R.id.wv_ads_holder)

    @Test
    fun loadsAndPreparesOneAd() {
        val ad = load()
        assertEquals(listOf("loaded HOUSE_ADS", "loaded interstitial-1"), listener.calls)
        assertTrue(ad.isReady)

        load(RenrirexInterstitialAdType.OVERLAY)
        assertEquals("loaded overlay-1", listener.calls.last())
    }

    @Test
    fun showsTheAdOnceAndCountsOneImpression() {
        val ad = RenrirexInterstitialAd.loadAd(activity, "inter-unit", listener)
        ad.show() // not ready yet
        assertNull(shown())
        await { ad.isReady }

        ad.show()
        assertEquals("$baseUrl/ads/interstitial-1/index.html", shadowOf(webView()).lastLoadedUrl)
        webView().webViewClient.onPageFinished(webView(), "$baseUrl/ads/interstitial-1/index.html")
        webView().webViewClient.onPageFinished(webView(), "$baseUrl/ads/interstitial-1/index.html")
        assertEquals(1, listener.calls.count { it == "impression interstitial-1" })
        StandIn.awaitEvent("display", "interstitial-1", "inter-unit")

        ad.show() // already showing
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertTrue(ad.isShowing)
    }

    @Test
    fun aClickOpensTheTargetOrClosesOnAnInvalidOne() {
        load().show()
        assertTrue(webView().webViewClient.shouldOverrideUrlLoading(webView(), navigation("kalapaads://adclick?x=1")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/photo", intent.dataString)
        assertEquals(listOf("clicked interstitial-1", "opened interstitial-1"), listener.calls.takeLast(2))
        StandIn.awaitEvent("click", "interstitial-1", "inter-unit")

        load(RenrirexInterstitialAdType.OVERLAY).show() // overlay-1 links to a store, not to http(s)
        webView("overlay").webViewClient.shouldOverrideUrlLoading(webView("overlay"), navigation("kalapaads://adclick"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shown("overlay"))
        assertEquals(
            listOf("clicked overlay-1", "failed overlay-1 Invalid target url", "closed overlay-1"),
            listener.calls.takeLast(3)
        )
    }

    @Test
    fun closingResetsTheAdForTheNextOne() {
        val ad = load()
        ad.show()
        shown()!!.requireView().findViewById<android.view.View>(R.id.iv_close).performClick()
        assertNull(shown())
        assertEquals("closed interstitial-1", listener.calls.last())
        assertFalse(ad.isReady)
        ad.showNextAd()
        assertTrue(ad.isReady)

        ad.show()
        shown()!!.dialog!!.onBackPressed()
        assertNull(shown())
        assertEquals("closed interstitial-1", listener.calls.last())
    }

    @Test
    fun aPageErrorFailsAndClosesWhileStopResetsSilently() {
        val ad = load()
        ad.show()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        val page = "$baseUrl/ads/interstitial-1/index.html"
        val wv = webView()
        wv.webViewClient.onReceivedError(wv, navigation("$baseUrl/ads/interstitial-1/logo.png", mainFrame = false), error)
        assertNotNull(shown()) // a failed image leaves the page showing
        wv.webViewClient.onReceivedError(wv, navigation(page), error)
        wv.webViewClient.onPageFinished(wv, page) // finishes after the failure: no impression
        assertNull(shown())
        assertEquals(
            listOf("loaded interstitial-1", "failed interstitial-1 net::ERR_CONNECTION_REFUSED", "closed interstitial-1"),
            listener.calls.takeLast(3)
        )

        ad.showNextAd()
        val calls = listener.calls.toList()
        ad.stopAd()
        assertFalse(ad.isReady)
        assertEquals(calls, listener.calls)
    }
}
