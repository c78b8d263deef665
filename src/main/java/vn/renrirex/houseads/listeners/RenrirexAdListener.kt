/*
 * Callbacks reporting each ad lifecycle event, keyed by the ad's identifier.
 */
package vn.renrirex.houseads.listeners

interface RenrirexAdListener {
    fun onAdLoaded(adId:String)
    fun onAdClosed(adId:String)
    fun onAdImpression(adId:String)
    fun onAdFailedToLoad(adId:String, exception: Exception)
    fun onAdClicked(adId:String)
    fun onAdOpened(adId:String)
}
