/*
 * Maps each interstitial presentation to the ad_type string sent in requests.
 */
package vn.renrirex.houseads

enum class RenrirexInterstitialAdType(val type: String) {
    OVERLAY("overlay"),
    FULLSCREEN("interstitial")
}
