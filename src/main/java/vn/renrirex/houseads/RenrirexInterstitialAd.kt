/*
 * Builds a house-ad interstitial that fetches one recommendation for an ad unit through the base
 * manager, prepares the next ad round-robin and shows it in a dialog fragment. Calls must go in
 * order: loadAd creates the instance, showNextAd prepares currentAd and marks the state ready once
 * ads are loaded, and show presents it. Closing or failing resets the state and clears currentAd,
 * so showNextAd must run again before the next show.
 */
package vn.renrirex.houseads

import android.app.Activity
import android.app.Application
import androidx.fragment.app.FragmentActivity
import vn.renrirex.houseads.base.BaseAdManager
import vn.renrirex.houseads.helpers.Helpers
import vn.renrirex.houseads.listeners.RenrirexAdListener
import vn.renrirex.houseads.managers.RenrirexLifecycleHandler
import vn.renrirex.houseads.modals.RenrirexAdModal
import vn.renrirex.houseads.modals.RenrirexInterstitialDialogFragment

private val BASE_URL: String get() = System.getProperty("renrirex.base_url", "https://ads.adserver.example")

class RenrirexInterstitialAd private constructor(
    private val activity: FragmentActivity,
    adUnitID: String,
    adListener: RenrirexAdListener?,
    private val interstitialAdType: RenrirexInterstitialAdType
) : BaseAdManager(
    context = activity,
    jsonUrl = "$BASE_URL/api/recommendations?ad_unit_id=$adUnitID&count=1&ad_type=${interstitialAdType.type}",
    adUnitID = adUnitID,
    adListener = adListener
) {

    /**
     * Each call adds one more handler to the application, tagged with the activity's simple class
     * name.
     */
    fun registerActivityLifecycleCallbacks(activity: Activity) {
        activity.application.registerActivityLifecycleCallbacks(
            RenrirexLifecycleHandler(activity::class.java.simpleName, this)
        )
    }

    companion object {
        private val TAG = RenrirexInterstitialAd::class.java.simpleName

        private var packageName: String? = null

        /**
         * Creates an interstitial ad for the given ad unit.
         *
         * @param activity the current activity
         * @param adUnitID the ad unit ID
         * @param adListener optional listener for ad events
         * @param interstitialAdType how the ad is presented
         */
        @JvmStatic
        fun loadAd(
            activity: FragmentActivity,
            adUnitID: String,
            adListener: RenrirexAdListener? = null,
            interstitialAdType: RenrirexInterstitialAdType = RenrirexInterstitialAdType.FULLSCREEN
        ): RenrirexInterstitialAd {
            // The constructor is private, so this factory is the only way to create an instance.
            return RenrirexInterstitialAd(activity, adUnitID, adListener, interstitialAdType)
        }
    }

    /**
     * Rotation is off by default, so a new ad is prepared only when showNextAd is called.
     */
    override var enableAutoRotation: Boolean = false

    /**
     * Recomputed on every read, keeping only RenrirexAdModal entries.
     */
    private val adList
        get() = modalArrayList.filterIsInstance<RenrirexAdModal>()

    override fun showNextAd() {
        Helpers.printLog("RenrirexInterstitialAd showNextAd: called, state=${state.state}, isAdLoaded=$isAdLoaded")

        if (!state.canLoad()) {
            Helpers.printLog("RenrirexInterstitialAd showNextAd: state cannot load (current=${state.state}), skipping")
            return
        }

        if (!isAdLoaded) {
            Helpers.printLog("RenrirexInterstitialAd showNextAd: ads not loaded yet, will be prepared when ready")
            return
        }

        val list = adList
        // An empty list resets the state and reports failure under the fixed id HOUSE_ADS, since
        // there is no ad id to report.
        if (list.isEmpty()) {
            state.reset()
            adListener?.onAdFailedToLoad(
                "HOUSE_ADS",
                Exception("No interstitial ads available")
            )
            Helpers.printLog("RenrirexInterstitialAd showNextAd: no ads in list")
            return
        }

        state.markLoading()
        Helpers.printLog("RenrirexInterstitialAd showNextAd: marked loading, state=${state.state}")

        // Restarts at the first ad if the list shrank since the last call; with lastLoaded 3 and
        // two ads, index 0 is used.
        if (lastLoaded >= list.size) {
            lastLoaded = 0
        }

        val ad = list[lastLoaded]
        // Round-robin: with three ads the picks run 0, 1, 2, 0, and the log shows the advanced
        // index, so the first ad prints (1 / 3).
        lastLoaded = (lastLoaded + 1) % list.size

        Helpers.printLog("RenrirexInterstitialAd showNextAd: preparing ad ${ad.id} (${lastLoaded} / ${list.size})")
        setTimeInterval(ad.display_duration)
        currentAd = ad

        // Marked ready only after currentAd is set, so show finds both.
        state.markReady()

        adListener?.onAdLoaded(ad.id)
        Helpers.printLog("RenrirexInterstitialAd showNextAd: DONE - ready=$isReady adId=${ad.id}, state=${state.state}, currentAd=${currentAd?.id}")
    }

    fun show() {
        Helpers.printLog("RenrirexInterstitialAd show: called, isReady=$isReady, state=${state.state}, currentAd=${currentAd?.id}")

        val ad = currentAd
        // Showing needs both a ready state and a prepared ad.
        if (!isReady || ad == null) {
            Helpers.printLog("RenrirexInterstitialAd show: cannot show - isReady=$isReady, state=${state.state}, ad=${if (ad != null) "present (id=${ad.id})" else "null"}")
            return
        }

        if (state.showing()) {
            Helpers.printLog("RenrirexInterstitialAd show: already showing, ignoring")
            return
        }

        Helpers.printLog("RenrirexInterstitialAd show: showing ad ${ad.id}")
        // Marked showing before the dialog opens, so a second call while it is up is refused.
        state.markShowing()

        // A failure is followed by the dialog's dismissal, whose onClosed runs cleanupAfterShow
        // once, so onAdClosed also fires after onAdFailedToLoad.
        RenrirexInterstitialDialogFragment.show(
            activity = activity,
            baseUrl = BASE_URL,
            adUnitId = adUnitID,
            adId = ad.id,
            contentUrl = ad.content_url,
            targetUrl = ad.target_url,
            adType = interstitialAdType.type,
            adListener = adListener,
            onClosed = { cleanupAfterShow(ad.id) },
            onFailedToShow = { exception ->
                adListener?.onAdFailedToLoad(ad.id, exception)
            }
        )
    }

    /**
     * Clearing currentAd makes show refuse until showNextAd prepares another ad.
     */
    private fun cleanupAfterShow(adId: String) {
        Helpers.printLog("RenrirexInterstitialAd cleanupAfterShow: adId=$adId, resetting state")
        currentAd = null
        state.reset()
        Helpers.printLog("RenrirexInterstitialAd cleanupAfterShow: state after reset=${state.state}, currentAd=${currentAd?.id}")
        adListener?.onAdClosed(adId)
    }

    /**
     * Unlike cleanupAfterShow, this does not notify the listener.
     */
    override fun stopAd() {
        state.reset()
        stopAutoRotation()
        currentAd = null
    }
}
