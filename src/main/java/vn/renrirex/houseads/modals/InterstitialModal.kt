/*
 * Interstitial AdModal pairing an image URL with packageOrUrl.
 */
package vn.renrirex.houseads.modals

data class InterstitialModal(val interstitialImageUrl:String, val packageOrUrl:String) : AdModal
