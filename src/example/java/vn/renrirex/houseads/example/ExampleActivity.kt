/*
 * An app's part in using the library: a banner in a FrameLayout that rotates while this activity
 * is in front, and an interstitial that is shown once it is ready. Every callback is printed.
 */
package vn.renrirex.houseads.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import vn.renrirex.houseads.RenrirexBannerAd
import vn.renrirex.houseads.RenrirexInterstitialAd
import vn.renrirex.houseads.listeners.RenrirexAdListener

class ExampleActivity : FragmentActivity() {
    private lateinit var interstitial: RenrirexInterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)

        val banner = RenrirexBannerAd(bannerContainer, "example-banner", PrintingListener("banner"))
        banner.registerActivityLifecycleCallbacks(this)
        banner.loadAd()

        interstitial = RenrirexInterstitialAd.loadAd(this, "example-interstitial", object : PrintingListener("interstitial") {
            override fun onAdLoaded(adId: String) {
                super.onAdLoaded(adId)
                if (interstitial.isReady) interstitial.show()
            }
        })
    }
}

open class PrintingListener(private val name: String) : RenrirexAdListener {
    override fun onAdLoaded(adId: String) = println("$name onAdLoaded $adId")
    override fun onAdClosed(adId: String) = println("$name onAdClosed $adId")
    override fun onAdImpression(adId: String) = println("$name onAdImpression $adId")
    override fun onAdFailedToLoad(adId: String, exception: Exception) = println("$name onAdFailedToLoad $adId: ${exception.message}")
    override fun onAdClicked(adId: String) = println("$name onAdClicked $adId")
    override fun onAdOpened(adId: String) = println("$name onAdOpened $adId")
}
