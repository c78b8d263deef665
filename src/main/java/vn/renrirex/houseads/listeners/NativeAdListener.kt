/*
 * Callbacks reporting whether a native ad loaded or failed, with cause.
 */
package vn.renrirex.houseads.listeners

interface NativeAdListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(exception: Exception)
}
