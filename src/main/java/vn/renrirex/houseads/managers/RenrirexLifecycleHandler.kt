/*
 * Counts activities that are started but not yet stopped, and ties ad rotation to that count
 * and to one activity matched by its simple class name. Resuming that activity while any activity
 * is visible resumes rotation and closes an ad still marked showing. Stopping it, or the last
 * visible activity, halts rotation.
 */
package vn.renrirex.houseads.managers

import android.app.Activity
import android.app.Application
import android.os.Bundle

import vn.renrirex.houseads.base.BaseAdManager
import vn.renrirex.houseads.helpers.Helpers

/**
 * Class handles lifecycle events of the activity on which the ad will be rendered.
 *
 * It resumes the ad auto-rotation if needed when the bound activity is in foreground and stops it
 * when activity goes into the background.
 */
class RenrirexLifecycleHandler(private val boundActivityName:String, private val adManager: BaseAdManager) : Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities app-wide, not just the bound one.
     */
    private var visibleActivities = 0
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Ignore this
    }

    override fun onActivityStarted(activity: Activity) {
        // put to foreground
        visibleActivities++
        Helpers.verbose("onActivityStarted visibleActivities $visibleActivities")
    }

    override fun onActivityResumed(activity: Activity) {
        Helpers.verbose("onActivityResumed visibleActivities $visibleActivities ${boundActivityName} ${activity.javaClass.simpleName}")
        // Matching uses only the simple class name, so same-named classes in other packages also
        // match.
        if(visibleActivities>0 && boundActivityName==activity.javaClass.simpleName){
            adManager.resumeAutoRotationIfNeeded()
            if(adManager.isShowing){
                adManager.stopAd()
                adManager.adListener?.onAdClosed(adManager.adUnitID)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Helpers.verbose("onActivityPaused visibleActivities $visibleActivities")
    }

    override fun onActivityStopped(activity: Activity) {
        visibleActivities--
        if (visibleActivities < 0) {
            Helpers.verbose("Fixing visibleActivities < 0 -> resetting to 0")
            visibleActivities = 0
        }
        Helpers.verbose("onActivityStopped visibleActivities $visibleActivities ${activity.javaClass.simpleName}")
        // Example: stopping the bound activity while another stays visible (count 1) still halts
        // rotation.
        if(visibleActivities==0 || boundActivityName==activity.javaClass.simpleName){
            adManager.stopAutoRotation()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Ignore this
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Ignore this
    }
}
