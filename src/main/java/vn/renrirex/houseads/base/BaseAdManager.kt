/*
 * Fetches a JSON list of ads from a URL as soon as an instance is constructed, and turns each
 * entry into an ad model. Showing and stopping ads is left to subclasses through showNextAd and
 * stopAd. After a successful parse it calls onAdLoaded and then either starts a repeating
 * main-thread timer that calls showNextAd, or shows one ad if rotation is off and the state is
 * IDLE. isReady needs both a READY state and a non-null currentAd, and this class sets neither, so
 * subclasses must set them when they show an ad. Fetch and parse failures go to onAdFailedToLoad
 * with the tag "HOUSE_ADS".
 */
package vn.renrirex.houseads.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.renrirex.adview.R
import vn.renrirex.houseads.helpers.Helpers
import vn.renrirex.houseads.helpers.JsonHelper
import vn.renrirex.houseads.listeners.RenrirexAdListener
import vn.renrirex.houseads.modals.AdModal
import vn.renrirex.houseads.modals.AdModalFactory
import vn.renrirex.houseads.modals.RenrirexAdModal

abstract class BaseAdManager(
    context: Context,
    private val jsonUrl: String,
    val adUnitID: String,
    val adListener: RenrirexAdListener? = null
) : BaseAd(context) {

    /**
     * Rotation period in seconds, where 0 disables rotation; configureAds overwrites it with 1
     * whenever auto-rotation is enabled.
     */
    protected var intervalInSeconds: Int = 0
    protected var lastLoaded: Int = 0
    /**
     * Cleared at the start of loadAds and set true only after configureAds has added at least one
     * modal.
     */
    var isAdLoaded: Boolean = false
        private set
    /**
     * Uses the main looper so every rotation tick runs showNextAd on the UI thread.
     */
    private val adRotationHandler = Handler(Looper.getMainLooper())
    private var adRotationRunnable: Runnable? = null
    /**
     * Only ever appended to here, never cleared; entries for which the factory returns null are
     * skipped.
     */
    val modalArrayList = ArrayList<AdModal>()
    /**
     * Stays -1 until setAdaptiveAdSizeWidth stores the given dp width converted to pixels.
     */
    protected var adViewWidth: Int = -1

    // Each ad manager uses one source of truth for “now showing ad”
    internal val state = AdStateController()
    internal var currentAd: RenrirexAdModal? = null


    init {
        Helpers.printLog("BaseAdManager jsonUrl $jsonUrl")
        // A URL made only of spaces passes this check and is then rejected by the trimmed check
        // inside loadAds.
        if (jsonUrl.isNotEmpty()) {
            loadAds()
        } else {
            throw IllegalArgumentException("JsonUrl must be provided")
        }
    }

    /**
     * Call this to check if the ad is loaded and ready to show.
     */
    val isReady: Boolean get() {
        Helpers.printLog("${javaClass.simpleName} state is: ${state.state}")
        return state.canShow() && currentAd != null
    }

    val isShowing: Boolean get() = state.showing()

    fun setAdaptiveAdSizeWidth(width: Int) {
        adViewWidth = Helpers.dpToPx(context, width)
    }

    protected open val enableAutoRotation: Boolean
        get() = true

    /**
     * Example: width 700 gives 700/728*90 = 86.5, which rounds to 87. Width 300 gives 46.875,
     * which rounds to 47 and is raised to the floor of 50.
     */
    protected fun getAdaptiveBannerAdSizeHeight(width: Int): Int {
        val adHeight = when {
            width > 655 -> (width / 728.0f * 90).roundToInt().coerceAtMost(90)
            width > 633 -> 81
            width > 527 -> (width / 468.0f * 60).roundToInt().coerceAtMost(81)
            width > 433 -> 68
            else -> (width / 320.0f * 50).roundToInt().coerceAtMost(68)
        }
        return adHeight.coerceAtLeast(50)
    }

    /**
     * Starts automatic rotation of ads.
     * If auto-rotation is already running, it will be stopped first.
     * The ad is rotated every [intervalInSeconds] seconds.
     * If [intervalInSeconds] is less than or equal to 0, the method does nothing.
     */
    protected fun startAutoRotation() {
        stopAutoRotation() // Stop any existing rotation
        if (intervalInSeconds <= 0) return  // 0=disabled
        // The runnable reposts itself after each showNextAd, so rotation continues until
        // stopAutoRotation removes it; the first tick waits a full interval.
        adRotationRunnable = object : Runnable {
            override fun run() {
                showNextAd()
                adRotationHandler.postDelayed(this, intervalInSeconds * 1000L)
            }
        }
        adRotationHandler.postDelayed(adRotationRunnable!!, intervalInSeconds * 1000L)
    }

    fun resumeAutoRotationIfNeeded() {
        // Shows an ad straight away because the restarted timer's first tick is a whole interval
        // away.
        if (isAdLoaded && intervalInSeconds > 0) {
            startAutoRotation()
            showNextAd() // Show immediately on resume
        }
    }

    /**
     * Stops the automatic ad rotation.
     * Call this when the ad is no longer needed or when the app is in the background.
     */
    fun stopAutoRotation() {
        // Removing callbacks for an old or never-started runnable has no effect, so repeated calls
        // do nothing more.
        adRotationRunnable?.let {
            adRotationHandler.removeCallbacks(it)
        }
    }

    fun setTimeInterval(interval: Int): BaseAdManager {
        // Negative values become 0, which disables rotation; returns this so calls can be chained.
        intervalInSeconds = if (interval < 0) 0 else interval
        return this
    }

    private fun loadAds() {
        isAdLoaded = false
        if (jsonUrl.trim().isEmpty()) throw IllegalArgumentException(context.getString(R.string.error_url_blank))
        // Fetch the ad config on a coroutine
        launch {
            val response = JsonHelper.getJsonObject(jsonUrl)
            // An empty or whitespace-only response is reported as a failure and never parsed.
            if (response.trim().isNotEmpty()) {
                configureAds(response)
            } else {
                adListener?.onAdFailedToLoad(
                    "HOUSE_ADS",
                    Exception(context.getString(R.string.error_null_response))
                )
            }
        }
    }

    /**
     * Stops the current ad being displayed.
     * Subclasses should implement this method to handle the specific logic for stopping ads.
     */
    abstract fun stopAd()

    /**
     * Subclasses should implement this to show the next ad in the rotation.
     * This could involve updating the UI, loading a new ad, etc.
     * This method is called by the auto-rotation mechanism.
     */
    abstract fun showNextAd()

    private fun configureAds(jsonResponse: String) {
        try {
            val json = JSONObject(jsonResponse)
            // Without an "ads" array the listener gets a failure and no state changes.
            val adsArray = json.optJSONArray("ads") ?: run {
                adListener?.onAdFailedToLoad("HOUSE_ADS", Exception("Missing 'ads' array"))
                return
            }

            for (i in 0 until adsArray.length()) {
                val adObj = adsArray.getJSONObject(i)
                // Every entry is built as type "renrirex", whatever the entry contains.
                AdModalFactory.fromJson("renrirex", adObj)?.let { modalArrayList.add(it) }
            }

            // If no entry yielded a modal, the listener gets a failure.
            if (modalArrayList.isNotEmpty()) {
                isAdLoaded = true
                adListener?.onAdLoaded("HOUSE_ADS")

                if (enableAutoRotation) {
                    intervalInSeconds = 1
                    startAutoRotation()
                } else if (state.canLoad()) {
                    // Just load something, don’t rotate
                    showNextAd()
                }
            } else {
                adListener?.onAdFailedToLoad("HOUSE_ADS", Exception("No ads available"))
            }
        } catch (e: Exception) {
            // Any parse error, including an array element that is not an object, ends here; modals
            // added before the error remain in the list.
            adListener?.onAdFailedToLoad("HOUSE_ADS", e)
        }
    }

}
