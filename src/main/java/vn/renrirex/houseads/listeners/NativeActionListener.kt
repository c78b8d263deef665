/*
 * Callback receiving the view clicked within a native ad.
 */
package vn.renrirex.houseads.listeners

import android.view.View

interface NativeActionListener {
    fun onClick(view: View)
}
