/*
 * Runs the SDK end to end against a local CollectorServer: starts it with a known app id, idles
 * the main looper until the delegate receives headers carrying a session token, prints them, then
 * sends one account-defender request and prints what the collector received.
 */
package example

import android.os.Looper
import collector.CollectorServer
import com.perimeterx.mobile_sdk.PerimeterX
import com.perimeterx.mobile_sdk.main.PXPolicy
import kotlinx.coroutines.runBlocking
import model.RequestData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.SessionDelegate

/** The host app's part, with Robolectric as the host: start the SDK against the stand-in collector. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        // The server accepts only example-app, the id passed to start below.
        val server = CollectorServer(setOf("example-app")).apply { start() }
        var sessionHeaders: Map<String, String>? = null
        val delegate = object : SessionDelegate {
            override fun perimeterxRequestBlockedHandler(sessionId: String, appId: String) {}
            override fun perimeterxChallengeSolvedHandler(appId: String) {}
            override fun perimeterxHeadersWereUpdated(headers: Map<String, String>, appId: String) {
                // The first headers that carry the session's token
                if (sessionHeaders == null && headers["Authorization"] != "none") sessionHeaders = headers
            }
        }
        val policy = PXPolicy().apply { collectorUrl = server.url }
        val manager = PerimeterX.start(RuntimeEnvironment.getApplication(), "example-app", policy, delegate, null)
        // start returns before the session exists, so the main looper is idled in a loop until the
        // delegate callback has run.
        while (sessionHeaders == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("Headers:")
        sessionHeaders.forEach { (name, value) -> println("  $name: $value") }
        // enqueueRequest suspends, so runBlocking waits for it before the server's records are
        // read.
        runBlocking { manager.enqueueRequest(RequestData("user-1", "login", mapOf("plan" to "free"))) }
        println("The collector received: ${server.events}")
        println("Account-defender data: ${server.accountDefenderRequests.joinToString()}")
        server.stop()
    }
}
