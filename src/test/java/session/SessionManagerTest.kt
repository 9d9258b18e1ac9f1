/*
 * Tests SessionManager end to end under Robolectric against a local CollectorServer that accepts
 * only app1. Each test starts the SDK through its public entry with RecordingApp as both callback
 * and delegate, then polls with waitFor until the asynchronous session work reaches the state
 * under test. Metrics.state and MonitorService.instance are process-wide, so setUp resets one and
 * tearDown clears the other.
 */
package session

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import api.ApiResponse
import app.tracking.AppHelper
import challenge.ChallengeActivity
import collector.CollectorServer
import collector.EventType
import collector.Metrics
import com.perimeterx.mobile_sdk.PerimeterX
import com.perimeterx.mobile_sdk.main.PXPolicy
import com.perimeterx.mobile_sdk.main.PXPolicyUrlRequestInterceptionType
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import model.RequestData
import monitor.MonitorPolicy
import monitor.MonitorService
import monitor.MonitorState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val server = CollectorServer(setOf("app1"))
    private val policy = PXPolicy()
    private val app = RecordingApp()

    /**
     * Records each callback as a string in a thread-safe list, because callbacks arrive from
     * coroutines while the test thread reads; headers keeps only the latest set.
     */
    class RecordingApp : SdkCallback, SessionDelegate {
        val calls = CopyOnWriteArrayList<String>()
        var headers: Map<String, String> = emptyMap()
        override fun onSessionIdChanged() { calls += "sessionIdChanged" }
        override fun onSessionUpdated() { calls += "sessionUpdated" }
        override fun onUrlOpened(url: String) { calls += "urlOpened $url" }
        override fun onInvalidAppId() { calls += "invalidAppId" }
        override fun onSessionReady() { calls += "sessionReady" }
        override fun perimeterxRequestBlockedHandler(sessionId: String, appId: String) { calls += "blocked $sessionId" }
        override fun perimeterxChallengeSolvedHandler(appId: String) { calls += "solved $appId" }
        override fun perimeterxHeadersWereUpdated(headers: Map<String, String>, appId: String) { this.headers = headers }
    }

    @Before
    fun setUp() {
        server.start()
        policy.collectorUrl = server.url
        // Metrics.state is global and 3 is what the collector-down tests wait for, so a leftover
        // value would end their wait early.
        Metrics.updateState(0)
    }

    @After
    fun tearDown() {
        server.stop()
        MonitorService.instance = null
    }

    private fun start(appId: String = "app1") = PerimeterX.start(application, appId, policy, app, app)

    private fun startReady() = start().also { waitFor { "sessionReady" in app.calls } }

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted callbacks run,
     * then idles once more for work posted by the last step.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newSessionAnswersTheChallengeAndHandsTheTokenOn() {
        val manager = startReady()
        waitFor { "sessionUpdated" in app.calls }
        val token = manager.session.sessionData!!.info()!!.id()
        // Two NEW_SESSION events: the first gets a challenge back, and the second carries the
        // answer and receives the token.
        assertEquals(listOf("NEW_SESSION", "NEW_SESSION"), server.events)
        assertEquals(token, app.headers["Authorization"])
        // Storage slot 2 holds the session id once the session is set up.
        assertEquals(manager.session.sessionData!!.sid, manager.storage.get(2, "app1"))
        assertTrue("sessionIdChanged" in app.calls)
    }

    @Test
    fun unknownAppIdEndsWithNoSession() {
        val manager = start("unknown")
        // An unknown app id is refused three times, retryCount reaches 3, and no session is ever
        // formed.
        waitFor { server.events.size == 3 && manager.session.retryCount == 3 }
        assertNull(manager.session.sessionData)
        assertNull(manager.getSessionId())
        assertFalse("sessionReady" in app.calls)
    }

    @Test
    fun collectorDownAddsTheErrorHeader() {
        server.stop()
        val manager = start()
        waitFor { Metrics.state == 3 }
        val headers = manager.buildHeaders()
        // The error header is the SDK uuid xored with the network-error value and Base64-encoded,
        // and the token falls back to "none".
        assertEquals(AppHelper.xorBase64Encode(SdkGlobals.uuid, "network-error"), headers["X-Collector-Error"])
        assertEquals("none", headers["Authorization"])
    }

    @Test
    fun buildHeadersFromTheDeviceAndTheSession() {
        val manager = startReady()
        val headers = manager.buildHeaders()
        assertEquals("android", headers["X-Platform"])
        assertEquals(PerimeterX.sdkVersion(), headers["X-SDK-Version"])
        assertEquals(Build.MODEL, headers["X-Device-Model"])
        assertEquals(SdkGlobals.uuid, headers["X-UUID"])
        assertEquals(manager.getSessionId(), headers["X-Session-Id"])
        assertEquals(manager.session.sessionData!!.info()!!.id(), headers["Authorization"])
        assertFalse("X-Collector-Error" in headers)

        // Active mode 1 swaps in the bot user agent built from the monitor uuid for User-Agent and
        // Authorization, adds the bypass header with value 1, and sets headersModified.
        val monitor = MonitorService(1, MonitorPolicy("X-Bypass"), MonitorState(true, "u1"))
        MonitorService.instance = monitor
        val monitored = manager.buildHeaders()
        assertEquals("PhantomJS/u1", monitored["User-Agent"])
        assertEquals("PhantomJS/u1", monitored["Authorization"])
        assertEquals("1", monitored["X-Bypass"])
        assertTrue(monitor.state.flags!!.headersModified)
    }

    @Test
    fun shouldMonitorUrlFollowsThePolicy() {
        val manager = start()
        // With NONE, type 0 is monitored for any host except a collector host, and type 1 is not;
        // WAIT_FOR_CHALLENGE admits type 1, and domains set for app1 limit matches to hosts under
        // them.
        assertTrue(manager.shouldMonitorUrl(URL("https://any.org/a"), 0))
        assertFalse(manager.shouldMonitorUrl(URL("https://collector.perimeterx.net/a"), 0))
        assertFalse(manager.shouldMonitorUrl(URL("https://any.org/a"), 1))
        policy.urlRequestInterceptionType = PXPolicyUrlRequestInterceptionType.WAIT_FOR_CHALLENGE
        assertTrue(manager.shouldMonitorUrl(URL("https://any.org/a"), 1))
        policy.setDomains(setOf("example.com"), "app1")
        assertTrue(manager.shouldMonitorUrl(URL("https://api.example.com/a"), 0))
        assertFalse(manager.shouldMonitorUrl(URL("https://any.org/a"), 0))
    }

    /**
     * Runs on a background dispatcher because, in WAIT_FOR_CHALLENGE mode, the call suspends until
     * the challenge is solved.
     */
    private fun block(manager: SessionManager, page: String) = CoroutineScope(Dispatchers.Default).async {
        manager.onTryToOpenUrlEvent(ApiResponse(JSONObject().put("result", page)), "sid1")
    }

    @Test
    fun blockedRequestWaitsForTheSolvedChallenge() {
        policy.urlRequestInterceptionType = PXPolicyUrlRequestInterceptionType.WAIT_FOR_CHALLENGE
        val manager = startReady()
        val result = block(manager, "http://127.0.0.1/challenge")
        // jobs grows by one per waiting caller; the second waiter is cancelled to check that
        // cancelling releases its place.
        waitFor { manager.jobs.isNotEmpty() }
        val cancelled = block(manager, "http://127.0.0.1/challenge")
        waitFor { manager.jobs.size == 2 }
        runBlocking { cancelled.cancelAndJoin() }
        val intent = shadowOf(application).nextStartedActivity
        val activity = Robolectric.buildActivity(ChallengeActivity::class.java, intent).setup().get()
        // The activity's content view is the WebView itself, so it is the first child of the
        // content frame.
        val webView = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1/challenge", shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("challenge") as ChallengeActivity).solved()
        // The remaining waiter resumes with true once onSolved notifies the manager.
        assertEquals(true, runBlocking { withTimeout(10_000) { result.await() } })
        waitFor { "solved app1" in app.calls }
        assertTrue("blocked sid1" in app.calls)
        assertTrue(activity.isFinishing)
        assertFalse(manager.session.challengeInProgress)
        // A cancelled waiter must not hold the mutex.
        waitFor { manager.jobs.isEmpty() }
    }

    @Test
    fun blockedRequestWithNoneGetsNullAtOnce() {
        val manager = start()
        // With interception NONE the caller is not held and gets null at once, while the challenge
        // activity is still started.
        assertNull(runBlocking { block(manager, "http://127.0.0.1/c").await() })
        assertEquals(ChallengeActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun blockedRequestInTheBackgroundIsShownOnResume() {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // An empty process list makes ProcessState report background, so the challenge is held as
        // pendingResponse and no activity starts.
        shadowOf(activityManager).setProcesses(emptyList())
        val manager = start()
        runBlocking { block(manager, "http://127.0.0.1/c").await() }
        assertNull(shadowOf(application).nextStartedActivity)
        // Resuming any activity fires the hook from start, which presents the held challenge and
        // clears it.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals("http://127.0.0.1/c", shadowOf(application).nextStartedActivity.getStringExtra("url"))
        assertNull(manager.session.pendingResponse)
    }

    @Test
    fun accountDefenderRequestWaitsForTheSession() {
        server.stop()
        val manager = start()
        waitFor { Metrics.state == 3 && manager.session.retryCount == 3 }
        // Both requests are queued because no session exists while the collector is down.
        runBlocking { manager.enqueueRequest(RequestData("user1", null, mapOf("k" to "v"))) }
        runBlocking { manager.enqueueRequest(RequestData("user2", null, null)) }
        assertEquals(2, manager.session.pendingRequests.size)

        val live = CollectorServer(setOf("app1")).apply { start() }
        // Pointing the shared policy at a new server works because the sender reads collectorUrl
        // on every send.
        policy.collectorUrl = live.url
        runBlocking { manager.startNewSession() }
        // Queued requests go out in enqueue order once the new session starts, with additionalData
        // sent as a JSON object.
        waitFor { live.accountDefenderRequests.size == 2 }
        assertEquals("user1", live.accountDefenderRequests[0].getString("userId"))
        assertEquals("user2", live.accountDefenderRequests[1].getString("userId"))
        assertEquals("v", live.accountDefenderRequests[0].getJSONObject("additionalData").getString("k"))
        live.stop()
    }

    @Test
    fun accountDefenderRequestWithAnInvalidAppIdReachesTheListener() {
        val manager = startReady()
        // After this change the collector refuses the request, and the sender's throw is what
        // reaches onInvalidAppId.
        manager.session.appId = "unknown"
        runBlocking { manager.enqueueRequest(RequestData("user1", "event1", null)) }
        assertTrue("invalidAppId" in app.calls)
    }

    @Test
    fun touchEventReachesTheCollectorOnlyWithTouchDetection() {
        val manager = startReady()
        runBlocking {
            manager.addEvent(EventType.TOUCH_EVENT)
            manager.sendTouchEvents()
        }
        // Without allowTouchDetection the event stays queued instead of being sent.
        assertEquals(listOf(EventType.TOUCH_EVENT), manager.session.touchEvents)

        policy.allowTouchDetection = true
        runBlocking { manager.sendTouchEvents() }
        // A drain launched earlier may have taken the event first.
        waitFor { "TOUCH_EVENT" in server.events }
        // Once the event is sent, the queue is emptied.
        assertTrue(manager.session.touchEvents.isEmpty())
    }

    @Test
    fun urlEventStartsANewSessionOnlyWithSlot6Stored() {
        val manager = startReady()
        val sent = server.events.size
        manager.sendUrlEvent("https://a.org")
        // Without slot 6 stored, a URL event sends nothing to the collector.
        assertEquals(sent, server.events.size)

        // With slot 6 set for app1, the same call reports the URL and sends one more collector
        // event.
        manager.storage.store("1", 6, "app1")
        manager.sendUrlEvent("https://a.org")
        assertTrue("urlOpened https://a.org" in app.calls)
        assertEquals(sent + 1, server.events.size)
    }

    @Test
    fun monitorRecordsTheSessionUserAndAdditionalData() {
        val monitor = MonitorService(0, MonitorPolicy(null), MonitorState(true, "u1"))
        MonitorService.instance = monitor
        val manager = startReady()
        // Set before the request so that sending custom parameters can be recorded.
        manager.session.customHeaders["h"] = "v"
        runBlocking { manager.enqueueRequest(RequestData("user1", null, mapOf("k" to "v"))) }
        waitFor { monitor.checks.sessionUpdated }
        val flags = monitor.state.flags!!
        // Flags record what was sent and checks record what was set or reported; all six must be
        // true after the request and the session update.
        assertTrue(flags.deviceIdSent && flags.userIdSent && flags.customParametersSent)
        assertTrue(monitor.checks.deviceIdSet && monitor.checks.userIdSet && monitor.checks.additionalDataReported)
    }
}
