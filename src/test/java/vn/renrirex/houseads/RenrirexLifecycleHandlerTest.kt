package vn.renrirex.houseads

import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenrirexLifecycleHandlerTest {
    private val listener = RecordingListener()
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java)
    private lateinit var activity: FragmentActivity

    @Before
    fun startActivity() {
        StandIn.use()
        activity = controller.setup().get()
    }

    private fun impressions() = listener.calls.count { it.startsWith("impression") }

    @Test
    fun rotationStopsAndResumesWithTheActivity() {
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val banner = RenrirexBannerAd(container, "banner-unit", listener)
        banner.registerActivityLifecycleCallbacks(activity)
        banner.loadAd()
        await { "loaded HOUSE_ADS" in listener.calls }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, impressions())

        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(1, impressions())

        controller.restart().resume()
        assertEquals(listOf("impression banner-1", "impression banner-2"), listener.calls.takeLast(2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3, impressions())
    }

    @Test
    fun anAdStillShowingIsClosedWhenTheActivityResumes() {
        val ad = RenrirexInterstitialAd.loadAd(activity, "inter-unit", listener)
        ad.registerActivityLifecycleCallbacks(activity)
        await { ad.isReady }
        ad.show()

        controller.pause().stop().restart().resume()
        assertFalse(ad.isShowing)
        assertEquals("closed inter-unit", listener.calls.last())
    }
}
