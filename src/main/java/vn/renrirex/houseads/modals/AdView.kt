/*
 * Pairs a FrameLayout container with an ad unit ID, empty by default.
 */
package vn.renrirex.houseads.modals

import android.widget.FrameLayout

data class AdView(
    val frameLayout: FrameLayout,
    val adUnitId:String=""
)
