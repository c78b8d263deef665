/*
 * Shows a full-screen interstitial ad inside a dialog that holds a WebView, which loads baseUrl
 * followed by contentUrl. The static show entry point puts the ad strings into the fragment's
 * arguments and sets the listener and callbacks directly on the new instance. onCreate reads the
 * strings back and stops if any required one is blank. onCreateView inflates the layout and calls
 * bindWebView, whose client fades the page in once it has a real size, reports a single
 * impression, turns click-scheme navigations into click events, and dismisses when the page itself
 * fails to load.
 * Every dismissal ends in onClosed, and onDestroyView releases the WebView.
 */
package vn.renrirex.houseads.modals

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vn.renrirex.adview.R
import vn.renrirex.houseads.extensions.AdEventType
import vn.renrirex.houseads.extensions.hasHttpSign
import vn.renrirex.houseads.extensions.openAdsTargetUrl
import vn.renrirex.houseads.extensions.sendAdEventRequest
import vn.renrirex.houseads.helpers.Helpers
import vn.renrirex.houseads.listeners.RenrirexAdListener

class RenrirexInterstitialDialogFragment : DialogFragment() {

    /**
     * These three are not in the arguments Bundle; show assigns them after construction, and every
     * use goes through a safe call, so a null value simply skips that notification.
     */
    private var adListener: RenrirexAdListener? = null
    private var onClosed: (() -> Unit)? = null
    private var onFailedToShow: ((Exception) -> Unit)? = null

    /**
     * Filled only in onCreate, so reading any of these earlier throws because they are lateinit; a
     * missing argument becomes an empty string through orEmpty.
     */
    private lateinit var baseUrl: String
    private lateinit var adUnitId: String
    private lateinit var adId: String
    private lateinit var contentUrl: String
    private lateinit var targetUrl: String
    private lateinit var adType: String

    private var webView: WebView? = null
    private var progress: ProgressBar? = null
    private var closeBtn: ImageView? = null

    /**
     * onPageFinished can run more than once, for example on a redirect or reload, so this flag
     * limits the impression callback and the DISPLAY event to once per fragment instance.
     */
    private var impressionSent = false

    /** Set when the page itself fails to load, so the onPageFinished that follows sends no impression. */
    private var pageFailed = false

    companion object {
        private const val ARG_BASE_URL = "base_url"
        private const val ARG_AD_UNIT_ID = "ad_unit_id"
        private const val ARG_AD_ID = "ad_id"
        private const val ARG_CONTENT_URL = "content_url"
        private const val ARG_TARGET_URL = "target_url"
        private const val ARG_AD_TYPE = "ad_type"

        fun show(
            activity: FragmentActivity,
            baseUrl: String,
            adUnitId: String,
            adId: String,
            contentUrl: String,
            targetUrl: String,
            adType: String,
            adListener: RenrirexAdListener?,
            onClosed: () -> Unit,
            onFailedToShow: (Exception) -> Unit,
        ) {
            val frag = RenrirexInterstitialDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BASE_URL, baseUrl)
                    putString(ARG_AD_UNIT_ID, adUnitId)
                    putString(ARG_AD_ID, adId)
                    putString(ARG_CONTENT_URL, contentUrl)
                    putString(ARG_TARGET_URL, targetUrl)
                    putString(ARG_AD_TYPE, adType)
                }
            }
            frag.adListener = adListener
            frag.onClosed = onClosed
            frag.onFailedToShow = onFailedToShow
            // The tag combines a fixed prefix with adType, so an adType of video gives the tag
            // renrirex_video.
            frag.show(activity.supportFragmentManager, "renrirex_${adType}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
        baseUrl = requireArguments().getString(ARG_BASE_URL).orEmpty()
        adUnitId = requireArguments().getString(ARG_AD_UNIT_ID).orEmpty()
        adId = requireArguments().getString(ARG_AD_ID).orEmpty()
        contentUrl = requireArguments().getString(ARG_CONTENT_URL).orEmpty()
        targetUrl = requireArguments().getString(ARG_TARGET_URL).orEmpty()
        adType = requireArguments().getString(ARG_AD_TYPE).orEmpty()
        // targetUrl is deliberately not part of this check; an empty or non-http target is only
        // rejected at click time through hasHttpSign. A failed check throws IllegalStateException.
        check(baseUrl.isNotBlank() && adUnitId.isNotBlank() && adId.isNotBlank() && contentUrl.isNotBlank() && adType.isNotBlank()) { "Missing required interstitial args" }
    }

    override fun onStart() {
        super.onStart()
        // This runs once the dialog exists, so its window can be stretched to match the parent,
        // and the transparent background lets the page's own transparency show through.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.house_ads_interstitial_layout, container, false)
        progress = v.findViewById(R.id.pb_loading)
        webView = v.findViewById(R.id.wv_ads_holder)
        closeBtn = v.findViewById(R.id.iv_close)

        // The WebView stays invisible while the page loads so that only the progress bar shows;
        // showWebViewWithTransition is what reveals it.
        webView?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            visibility = View.INVISIBLE
        }

        closeBtn?.setOnClickListener { dismissAllowingStateLoss() }

        bindWebView()
        return v
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun bindWebView() {
        val wv = webView ?: return
        // The two values are joined as plain strings, so any separator between them must already
        // be part of baseUrl or contentUrl.
        val appUrl = baseUrl + contentUrl

        wv.settings.apply {
            javaScriptEnabled = true
            // With no cache, every show fetches the ad content again instead of reusing an earlier
            // copy.
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                Helpers.printLog("Interstitial onReceivedSslError: $error")
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url?.toString().orEmpty()
                // A missing or empty URL returns false, which lets the WebView handle the
                // navigation itself.
                if (uri.isBlank()) {
                    return false
                }
                // The ad page reports a click by navigating to this scheme
                if (uri.startsWith("kalapaads://adclick")) {
                    // The listener is notified first, and the CLICK event is then sent on the IO
                    // dispatcher. If the target passes hasHttpSign, it is opened outside the ad
                    // and onAdOpened is reported; otherwise failure is reported and the ad closes.
                    // Returning true keeps the WebView from loading the scheme URL itself.
                    adListener?.onAdClicked(adId)
                    GlobalScope.launch(Dispatchers.IO) {
                        sendAdEventRequest(baseUrl, adId, adUnitId, AdEventType.CLICK)
                    }
                    if (targetUrl.hasHttpSign) {
                        openAdsTargetUrl(requireContext(), targetUrl)
                        adListener?.onAdOpened(adId)
                    } else {
                        onFailedToShow?.invoke(Exception("Invalid target url"))
                        dismissAllowingStateLoss()
                    }
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // post defers the size check until queued layout has run. If width or height is
                // still zero, a global layout listener waits for a non-zero size and removes
                // itself before revealing, so the fade happens only once.
                view?.post {
                    if (view.width > 0 && view.height > 0) {
                        showWebViewWithTransition(view)
                    } else {
                        view.viewTreeObserver.addOnGlobalLayoutListener(object :
                            ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                if (view.width > 0 && view.height > 0) {
                                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    showWebViewWithTransition(view)
                                }
                            }
                        })
                    }
                }
                if (!impressionSent && !pageFailed) {
                    impressionSent = true
                    adListener?.onAdImpression(adId)
                    GlobalScope.launch(Dispatchers.IO) {
                        sendAdEventRequest(baseUrl, adId, adUnitId, AdEventType.DISPLAY)
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // A failed sub-resource, such as an image or a script, leaves the page showing.
                if (request?.isForMainFrame == false) return
                pageFailed = true
                // WebResourceError.getDescription needs API 23, so older devices get a generic
                // message instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    onFailedToShow?.invoke(Exception(error?.description?.toString() ?: "WebView error"))
                } else {
                    onFailedToShow?.invoke(Exception("WebView error"))
                }
                // Dismissing runs onDismiss, which calls onClosed, so a failed load reports
                // onFailedToShow first and then onClosed.
                dismissAllowingStateLoss()
            }
        }
        wv.loadUrl(appUrl)
    }

    /**
     * Hides the spinner, sets the WebView fully transparent and visible, then fades it to opaque
     * over 300 ms. setListener(null) clears any listener still attached to the view's animator.
     */
    fun showWebViewWithTransition(webView: WebView) {
        progress?.visibility = View.GONE
        webView.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
            .start()
    }

    /**
     * Every dismissal path reaches this method, including the close button, the invalid-target
     * case and load errors, so onClosed is always the last callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClosed?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The load is stopped and the children removed before destroy is called. The fields are
        // then nulled, so a later showWebViewWithTransition call skips the progress bar through
        // its safe call.
        webView?.apply {
            stopLoading()
            removeAllViews()
            destroy()
        }
        webView = null
        progress = null
        closeBtn = null
    }
}
