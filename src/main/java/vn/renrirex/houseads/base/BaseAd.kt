/*
 * Root of the ad managers: holds the host context and is the coroutine scope their work runs in,
 * on the main thread, since shown ads touch views.
 */
package vn.renrirex.houseads.base

import android.content.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class BaseAd(val context: Context) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
}
