/*
 * Logging and unit conversion shared by the ad classes.
 */
package vn.renrirex.houseads.helpers

import android.content.Context
import android.util.Log
import kotlin.math.roundToInt

object Helpers {
    private const val TAG = "HouseAds"

    fun printLog(message: String) {
        Log.d(TAG, message)
    }

    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
