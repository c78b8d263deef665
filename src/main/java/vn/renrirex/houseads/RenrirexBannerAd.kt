/*
 * Shows house banner ads in a host FrameLayout by loading each ad's page into a WebView and
 * turning link taps inside it into click reports and target-URL launches. The base manager
 * supplies the fetched ad list, the rotation index and the timing, and showNextAd consumes them
 * one ad per call. The first shown ad inflates the banner layout into the container, later ones
 * reuse that view, and stopAd clears it so the next ad inflates it again. Display and click events
 * are sent to the ad server on background coroutines, while listener callbacks fire on the calling
 * thread.
 */
package vn.renrirex.houseads

import android.annotation.SuppressLint
import android.app.Activity
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.view.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vn.renrirex.adview.R
import vn.renrirex.houseads.base.BaseAdManager
import vn.renrirex.houseads.extensions.AdEventType
import vn.renrirex.houseads.extensions.hasHttpSign
import vn.renrirex.houseads.extensions.openAdsTargetUrl
import vn.renrirex.houseads.extensions.sendAdEventRequest
import vn.renrirex.houseads.helpers.Helpers
import vn.renrirex.houseads.listeners.RenrirexAdListener
import vn.renrirex.houseads.managers.RenrirexLifecycleHandler
import vn.renrirex.houseads.modals.RenrirexAdModal

private val BASE_URL: String get() = System.getProperty("renrirex.base_url", "https://ads.adserver.example")

class RenrirexBannerAd(
    private val frameLayout: FrameLayout,
    adUnitID: String,
    adListener: RenrirexAdListener? = null
) : BaseAdManager(frameLayout.context,
    "$BASE_URL/api/recommendations?ad_unit_id=$adUnitID&count=10&ad_type=banner",
    adUnitID, adListener) {
    private lateinit var klpWebViewClient: WebViewClient
    /**
     * Recomputed on every access, so entries that are not RenrirexAdModal are skipped and list
     * changes are picked up at once.
     */
    private val bannerList: List<RenrirexAdModal> get() = modalArrayList.filterIsInstance<RenrirexAdModal>()

    /**
     * Set true once a click with a valid target URL opens it; nothing in this class resets it.
     */
    var isAdOpening: Boolean = false

    /**
     * Each call registers another handler for the activity's class name, so repeated calls stack
     * handlers.
     */
    fun registerActivityLifecycleCallbacks(activity: Activity) {
        activity.application.registerActivityLifecycleCallbacks(
            RenrirexLifecycleHandler(activity.javaClass.simpleName, this)
        )
    }

    fun loadAd() {
        if (intervalInSeconds > 0) {
            startAutoRotation()
        } else {
            showNextAd()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun showNextAd() {
        if (bannerList.isEmpty()) {
            return
        }
        // Resets the index if the list shrank since the last call, before it is used to read an
        // ad.
        if (lastLoaded >= bannerList.size) lastLoaded = 0
        val modal = bannerList[lastLoaded]
        // Advances cyclically: with 3 ads and lastLoaded 2, ad 2 is shown and the next call shows
        // ad 0.
        lastLoaded = (lastLoaded + 1) % bannerList.size
        // content_url is joined directly to BASE_URL, so it has to start with a path separator.
        val appUrl = BASE_URL + modal.content_url
        Helpers.printLog("RenrirexBannerAd showNextAd $lastLoaded / ${bannerList.size} - $modal \n $appUrl")
        val targetUrl = modal.target_url
        // Each ad's display_duration becomes the interval used for the next rotation step.
        setTimeInterval(modal.display_duration)

        klpWebViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Any navigation with a URL counts as a click, so one tap sends one click event
                // and may open the target.
                val url = request?.url?.toString()
                if (url != null) {

                    adListener?.onAdClicked(modal.id)

                    GlobalScope.launch(Dispatchers.IO) {
                        sendAdEventRequest(
                            BASE_URL,
                            modal.id,
                            adUnitID,
                            AdEventType.CLICK
                        )
                    }

                    if(targetUrl.hasHttpSign) {
                        openAdsTargetUrl(context, targetUrl)
                        adListener?.onAdOpened(modal.id)
                        isAdOpening = true
                    }
                    else adListener?.onAdFailedToLoad(modal.id, Exception("Invalid target url"))

                    // Only the kalapaads click scheme is kept out of the WebView; other URLs still
                    // load inside the banner after the click is handled.
                    return url.startsWith("kalapaads://adclick") // Block further handling
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Helpers.printLog("klpWebViewClient onReceivedSslError... $error")
                // The log is the only addition here; the base implementation decides how the SSL
                // error is handled.
                super.onReceivedSslError(view, handler, error)
            }
        }

        // An empty container means nothing was shown yet or stopAd ran, so the layout must be
        // inflated.
        if (frameLayout.childCount == 0) {

            // 1. Inflate and get root view
            val rootView = View.inflate(context, R.layout.house_ads_banner_layout, null)

            // 2. Set web view client to detect clicks
            val wvAds = rootView.findViewById<WebView>(R.id.wv_ads_holder)
            wvAds.webViewClient = klpWebViewClient

            // 3. Configure settings
            wvAds.settings.javaScriptEnabled = true

            // Always load the ad fresh from the network
            wvAds.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Set height of WebView based on adaptive banner ad size
            wvAds.post {
                // Runs after layout so the width is measured; a positive adViewWidth overrides it,
                // and the dp height for that width is converted to pixels.
                val availableWidth = wvAds.width
                val adWidth = if(adViewWidth > 0) adViewWidth else availableWidth

                val adHeight = Helpers.dpToPx(wvAds.context, getAdaptiveBannerAdSizeHeight(adWidth))

                val newLayoutParams = wvAds.layoutParams
                newLayoutParams.width = adWidth
                newLayoutParams.height = adHeight
                wvAds.layoutParams = newLayoutParams
            }

            wvAds.loadUrl(appUrl)

            // 4. Add to frameLayout
            frameLayout.addView(rootView)
        }
        else {
            // Assumes the first child is the previously inflated banner layout that holds the
            // WebView.
            val rootView = frameLayout[0]
            val wvAds = rootView.findViewById<WebView>(R.id.wv_ads_holder)
            wvAds.webViewClient = klpWebViewClient

            // Always load the ad fresh from the network
            wvAds.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            wvAds.settings.javaScriptEnabled = true

            // Set height of WebView based on adaptive banner ad size
            wvAds.post {
                val availableWidth = wvAds.width
                val adWidth = if(adViewWidth > 0) adViewWidth else availableWidth
                val adHeight = Helpers.dpToPx(wvAds.context, getAdaptiveBannerAdSizeHeight(adWidth))

                val newLayoutParams = wvAds.layoutParams
                newLayoutParams.width = adWidth
                newLayoutParams.height = adHeight
                wvAds.layoutParams = newLayoutParams
            }

            wvAds.loadUrl(appUrl)
        }

        // Fire-and-forget on GlobalScope, so the request is not cancelled when the view or
        // activity goes away.
        GlobalScope.launch(Dispatchers.IO) {
            sendAdEventRequest(
                BASE_URL,
                modal.id,
                adUnitID,
                AdEventType.DISPLAY
            )
        }

        // Called right after loadUrl, before the page has finished loading.
        adListener?.onAdImpression(modal.id)
    }

    /**
     * Stops rotation first, so a pending rotation does not add the banner again after the views
     * are removed.
     */
    override fun stopAd() {
        stopAutoRotation()
        frameLayout.removeAllViews()
    }

    companion object {
        private val TAG = RenrirexBannerAd::class.java.simpleName
        private var packageName: String? = null
    }
}
