/*
 * Test helpers: the stand-in ad server, started once for the run as the README starts it, a
 * listener that records its calls, and waits that run the main looper.
 */
package vn.renrirex.houseads

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.util.Collections
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import vn.renrirex.houseads.listeners.RenrirexAdListener

object StandIn {
    /** Every line the stand-in printed after it started listening, such as its event lines. */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val baseUrl: String by lazy {
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", "0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val first = output.readLine() ?: error("AdServer did not start")
        thread(isDaemon = true) { output.forEachLine { lines.add(it) } }
        first.substringAfter("AdServer listening on ")
    }

    /** Points the library at the stand-in and returns its address. */
    fun use(): String = baseUrl.also { System.setProperty("renrirex.base_url", it) }

    fun awaitEvent(type: String, adId: String, adUnitId: String) =
        await { "event $type ad=$adId unit=$adUnitId" in lines }
}

/** Runs the main looper until condition holds, while other threads answer in real time. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

class RecordingListener : RenrirexAdListener {
    val calls = mutableListOf<String>()
    override fun onAdLoaded(adId: String) { calls += "loaded $adId" }
    override fun onAdClosed(adId: String) { calls += "closed $adId" }
    override fun onAdImpression(adId: String) { calls += "impression $adId" }
    override fun onAdFailedToLoad(adId: String, exception: Exception) { calls += "failed $adId ${exception.message}" }
    override fun onAdClicked(adId: String) { calls += "clicked $adId" }
    override fun onAdOpened(adId: String) { calls += "opened $adId" }
}

/** A navigation in a WebView, as its client receives it. */
fun navigation(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
