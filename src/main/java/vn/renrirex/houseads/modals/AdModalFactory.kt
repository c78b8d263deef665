/*
 * Turns an ad type string and its JSON response into an AdModal using JSONObject extension
 * parsers.
 */
package vn.renrirex.houseads.modals

import org.json.JSONObject

import vn.renrirex.houseads.extensions.getAdFromResponse
import vn.renrirex.houseads.extensions.getBannerModal
import vn.renrirex.houseads.extensions.getDialogModal
import vn.renrirex.houseads.extensions.getInterstitialModal

object AdModalFactory {
    /**
     * Matching is exact and case-sensitive, so any other type, such as "Banner", yields null.
     */
    fun fromJson(adType:String, json: JSONObject):AdModal?{
        return when(adType){
            "renrirex" -> json.getAdFromResponse()
            "banner" -> json.getBannerModal()
            "interstitial" -> json.getInterstitialModal()
            "dialog" -> json.getDialogModal()
            else -> null
        }
    }
}
