/*
 * Holds an ad's identifier with its content and target URLs.
 */
package vn.renrirex.houseads.modals

data class AdPayload(
    val adId: String,
    val contentUrl: String,
    val targetUrl: String,
) : AdModal
