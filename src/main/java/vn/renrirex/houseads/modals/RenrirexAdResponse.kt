/*
 * Bundles one ad unit's ads with a count and a default display duration.
 */
package vn.renrirex.houseads.modals

/**
 * count is passed in separately and is not computed from ads.
 */
data class RenrirexAdResponse(
    val ad_unit_id:               String,
    val ads:                      List<RenrirexAdModal>,
    val count:                    Int,
    val default_display_duration: Int,
    val target_id:                String?
)
