/*
 * Holds one ad's fields as an immutable value implementing AdModal; equality, hashing and copy
 * cover all fifteen properties.
 */
package vn.renrirex.houseads.modals

/**
 * Only image_url may be null, so every other property must be supplied when constructing an ad.
 */
data class RenrirexAdModal(
    val budget:             Double,
    val category:           String,
    val click_through_rate: Double,
    val content_url:        String,
    val cpc:                Double,
    val created_at:         String,
    val description:        String,
    val display_duration:   Int,
    val id:                 String,
    val image_url:          String?,
    val is_active:          Boolean,
    val owner_id:           String,
    val target_url:         String,
    val title:              String,
    val updated_at:         String,
): AdModal
