/*
 * Runs a device session: it collects device data, posts events to a collector, stores the session
 * id that comes back and rebuilds the headers handed to the session delegate. A new session goes
 * through processEvent into requestCollectorResponse, which may need a second, challenge-answering
 * send before its result reaches updateSession. Account defender requests and touch events wait in
 * lists on the shared session object, and one Mutex guards them. Pending requests are held until
 * the session is marked initialized. Blocked URL requests wait on one-slot channels in jobs until
 * notifyAppBackground releases them all with true.
 */
package session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.ProcessState
import api.ApiResponse
import challenge.ChallengeManager
import clock.UuidClock
import collector.CollectorSender
import collector.EventType
import collector.Metrics
import com.perimeterx.mobile_sdk.PerimeterX
import com.perimeterx.mobile_sdk.PerimeterXErrorCode
import com.perimeterx.mobile_sdk.main.PXPolicy
import com.perimeterx.mobile_sdk.main.PXPolicyUrlRequestInterceptionType
import device.DeviceSession
import device.TouchOptions
import format.StringFormats
import app.tracking.AppHelper
import keys.Keys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import model.ChallengeParams
import model.RequestData
import model.SessionData
import monitor.MonitorService
import network.NetworkClient
import payload.AccountDefenderData
import payload.RequestPayload
import persistence.SessionStorage
import request.AnalyticsRequest
import response.ServerResponse
import values.Strings
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URL
import java.nio.ByteBuffer
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.UUID
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The listener may be null, and every use of it below is guarded, so a null listener only skips
 * the callbacks.
 */
class SessionManager(
    val context: Context,
    val listener: SdkCallback?,
    val challengeManager: ChallengeManager,
    val utils: AppHelper,
    val networkClient: NetworkClient
) {

    var refreshTimer: Timer? = null

    /**
     * Every collection starts empty and appId starts as an empty string, so code that reads them
     * before setup sees empty values, not null ones.
     */
    val session = Session().apply {
        appId = ""
        policy = PXPolicy()
        touchEvents = arrayListOf()
        cookies = hashMapOf()
        lastHeaders = hashMapOf()
        pendingRequests = arrayListOf()
        customHeaders = hashMapOf()
    }

    /**
     * Each channel belongs to one caller of onTryToOpenUrlEvent that is waiting for the
     * blocked-request outcome.
     */
    val jobs = arrayListOf<Channel<Boolean>>()
    /**
     * Guards pendingRequests, touchEvents, challengeInProgress and jobs. Network work runs outside
     * the lock so other coroutines are not held up.
     */
    val mutex = Mutex()
    val queue = arrayListOf<EventType>()
    val storage = SessionStorage.instance

    init {
        // Registers this manager with the challenge manager, which is then handed challenges in
        // onTryToOpenUrlEvent.
        challengeManager.listener = this
    }

    /**
     * The request is always queued. It is only sent right away once a session is initialized;
     * before that, requestCollectorResponse drains the queue when it sets the flag.
     */
    suspend fun enqueueRequest(requestData: RequestData) {
        mutex.withLock {
            session.pendingRequests.add(requestData)
        }
        if (session.initialized) sendPendingRequests()
    }

    /**
     * Sends at most one queued request per call, taking the oldest one under the lock so two
     * callers never send the same one.
     */
    suspend fun sendPendingRequests() {
        var pendingRequest: RequestData? = null
        mutex.withLock {
            if (!session.pendingRequests.isEmpty()) {
                pendingRequest = session.pendingRequests.removeFirst()
            }
        }
        val request = pendingRequest ?: return

        // With no application object set globally, the request is already dequeued and is dropped.
        val application = SdkGlobals.application ?: return
        val networkClient = NetworkClient(application)
        val serverResponse = networkClient.requestServerResponse(session, TouchOptions())
        val pxUuid = SdkGlobals.uuid
        val deviceModel = serverResponse.deviceInfo.model
        // Consecutive sessions in the same millisecond still get distinct ids
        var time = System.currentTimeMillis()
        // For example, if the clock reads 1000 and lastTime is already 1000, this id uses 1001.
        if (time <= UuidClock.lastTime) time = UuidClock.lastTime + 1L
        UuidClock.lastTime = time
        val deviceSessionId = UUID(time, 0x1L).toString()
        val deviceSession = DeviceSession(deviceSessionId, deviceModel)
        try {
            val analyticsRequest =
                AnalyticsRequest(
                    session,
                    pxUuid,
                    getSessionId(),
                    session.sessionData?.vid,
                    EventType.ACCOUNT_DEFENDER_EVENT
                )
            val requestPayload = RequestPayload(deviceSession, serverResponse, null, null)
            // The user id, event id and extra data come from the queued request, and the custom
            // headers come from the session.
            val userId = request.userId
            val additionalData = request.additionalData
            val customHeaders = session.customHeaders
            val accountDefenderData =
                AccountDefenderData(userId, request.eventId, additionalData, customHeaders)
            // Monitor flags are set only when the matching value is present, so they record what
            // this request actually carried.
            val monitor = MonitorService.instance
            if (monitor != null) {
                val deviceId = serverResponse.deviceInfo.deviceId
                val checks = monitor.checks
                if (deviceId != null) {
                    monitor.state.flags?.deviceIdSent = true
                    checks.deviceIdSet = true
                }
                if (userId != null) {
                    monitor.state.flags?.userIdSent = true
                    checks.userIdSet = true
                }
                if (customHeaders.isNotEmpty() && monitor.isEnabled()) {
                    monitor.state.flags?.customParametersSent = true
                }
                if (additionalData != null && additionalData.isNotEmpty()) {
                    monitor.reportAdditionalData()
                }
            }
            val collectorSender = CollectorSender()
            collectorSender.send(analyticsRequest, requestPayload, accountDefenderData)
        } catch (e: Exception) {
            // Only an invalid app id error is passed to the listener; any other failure is
            // dropped.
            if (e.message == PerimeterXErrorCode.INVALID_APP_ID.message() && listener != null) {
                listener.onInvalidAppId()
            }
        } finally {
            // Runs whether the send worked or failed, but only for requests that carry an event
            // id.
            if (request.eventId != null) {
                storage.store(null, 7, session.appId)
            }
        }
    }

    /**
     * Touch collection is turned on only when both the event type and the policy allow it. Motion
     * then follows its own policy flag.
     */
    suspend fun processEvent(event: EventType) {
        try {
            val touchOptions = TouchOptions()
            if (event.isTouchAllowed() && session.policy.allowTouchDetection) {
                touchOptions.touchEnabled = true
                touchOptions.motionEnabled = session.policy.allowDeviceMotionDetection
            }

            val serverResponse = networkClient.requestServerResponse(session, touchOptions)
            updateHeaders()

            // An empty stored id is treated like a missing one, so the collector sees null.
            val sessionId = storage.get(2, session.appId).nullIfEmpty()
            // Events that allow touch use requestWithRetry, which neither updates the session nor
            // notifies listeners. Only the other events store a result and signal session
            // readiness.
            if (event.isTouchAllowed()) {
                requestWithRetry(event, sessionId, serverResponse)
            } else {
                updateSession(requestCollectorResponse(event, sessionId, serverResponse))
                if (listener != null) SdkGlobals.controller.onSessionReady()
                val monitor = MonitorService.instance
                if (monitor != null) {
                    Handler(Looper.getMainLooper()).post { monitor.onSessionUpdated() }
                }
            }
            // Success sets state 2. In the catch, an SSL peer failure sets 4 and any other
            // IOException sets 3, and buildHeaders reads these states. The exception is always
            // thrown again.
            Metrics.updateState(2)
        } catch (e: Exception) {
            if (e is SSLPeerUnverifiedException) {
                Metrics.updateState(4)
            } else if (e is IOException) {
                Metrics.updateState(3)
            }
            throw e
        }
    }

    /**
     * A first send either returns a full session, with vid, sid and at least one item, or a
     * challenge. In the challenge case, one more send carrying the answer must return a full
     * session; otherwise INTERNAL_ERROR is thrown.
     */
    suspend fun requestCollectorResponse(
        event: EventType,
        sessionId: String?,
        serverResponse: ServerResponse
    ): SessionData {
        val pxUuid = SdkGlobals.uuid
        val deviceModel = serverResponse.deviceInfo.model
        // Consecutive sessions in the same millisecond still get distinct ids
        var time = System.currentTimeMillis()
        if (time <= UuidClock.lastTime) time = UuidClock.lastTime + 1L
        UuidClock.lastTime = time
        val deviceSessionId = UUID(time, 0x1L).toString()
        val deviceSession = DeviceSession(deviceSessionId, deviceModel)
        val analyticsRequest =
            AnalyticsRequest(
                session,
                pxUuid,
                sessionId,
                null,
                event
            )
        val requestPayload = RequestPayload(deviceSession, serverResponse, null, null)
        val collectorSender = CollectorSender()
        val response = collectorSender.send(analyticsRequest, requestPayload, null)

        // The id from the response wins; if the response has none, the caller's id is kept.
        var currentSessionId = sessionId
        val responseSessionId = response.sid
        if (responseSessionId != null) currentSessionId = responseSessionId
        val vid = response.vid ?: session.sessionData?.vid
        // Thrown before anything is stored, so an invalid app id leaves the stored session id
        // unchanged.
        if (response.invalidAppId) {
            throw Exception(PerimeterXErrorCode.INVALID_APP_ID.message())
        }
        if (currentSessionId != null) {
            // Compared before storing, because getSessionId reads the same storage slot.
            val changed = getSessionId() != currentSessionId
            storage.store(currentSessionId, 2, session.appId)
            if (changed) {
                updateHeaders()
                Handler(Looper.getMainLooper()).post { listener?.onSessionIdChanged() }
            }
        }
        // Pending requests queue up until this flag is set; all of them are sent now.
        session.initialized = true
        // Each call removes one request, so the loop runs until the queue is empty.
        while (session.pendingRequests.isNotEmpty()) sendPendingRequests()

        val firstItems = response.items
        val sessionData =
            if (vid != null && currentSessionId != null && firstItems.isNotEmpty()) {
                SessionData(vid, currentSessionId, firstItems)
            } else null
        if (sessionData != null) return sessionData

        // With no full session and no challenge, there is nothing left to try.
        val challenge = response.challenge
            ?: throw Exception(PerimeterXErrorCode.INTERNAL_ERROR.message())
        val solution = ChallengeParams.compute(
            ChallengeParams.compute(challenge.value1, challenge.value2, challenge.value4, challenge.value6),
            challenge.value3,
            challenge.value5,
            challenge.value6
        )
        var modelBytes = ByteArray(4)
        try {
            modelBytes = deviceModel.toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
        }
        // The first four bytes of the model name are read as a big-endian int and XORed with the
        // solution. A model name such as "ABCDE" uses 0x41424344. A name shorter than four bytes
        // uses 0, so the answer is just the solution.
        val answer = (if (modelBytes.size < 4) 0 else ByteBuffer.wrap(modelBytes).int) xor solution
        val challengeRequest = AnalyticsRequest(session, pxUuid, currentSessionId, vid, event)
        val challengePayload = RequestPayload(deviceSession, serverResponse, challenge, answer)
        val challengeResponse = collectorSender.send(challengeRequest, challengePayload, null)

        // The same fallbacks apply: values from the challenge response, then values from the first
        // round.
        val challengeVid = challengeResponse.vid ?: vid
        val challengeSessionId = challengeResponse.sid ?: currentSessionId
        val challengeItems = challengeResponse.items
        val challengeSessionData =
            if (challengeVid != null && challengeSessionId != null && challengeItems.isNotEmpty()) {
                SessionData(challengeVid, challengeSessionId, challengeItems)
            } else null
        if (challengeSessionData != null) return challengeSessionData

        throw Exception(PerimeterXErrorCode.INTERNAL_ERROR.message())
    }

    /**
     * Marks the monitor state and posts the blocked-request callback. Only the first caller that
     * finds no challenge in progress presents one; if the app is not in the foreground, the
     * response is kept in pendingResponse. Returns null at once when interception is NONE;
     * otherwise it suspends until notifyAppBackground sends true.
     */
    suspend fun onTryToOpenUrlEvent(apiResponse: ApiResponse, sessionId: String): Boolean? {
        val monitor = MonitorService.instance
        if (monitor != null && monitor.isEnabled()) {
            monitor.state.flags?.requestBlocked = true
        }
        val appId = session.appId
        val delegate = session.delegate
        Handler(Looper.getMainLooper()).post { delegate?.perimeterxRequestBlockedHandler(sessionId, appId) }

        var shouldPresent = false
        mutex.withLock {
            if (!session.challengeInProgress) {
                session.challengeInProgress = true
                shouldPresent = true
            }
        }
        if (shouldPresent) {
            if (ProcessState.isInForeground(context)) {
                challengeManager.present(apiResponse, getSessionId())
            } else {
                session.pendingResponse = apiResponse
            }
        }

        when (session.policy.urlRequestInterceptionType) {
            PXPolicyUrlRequestInterceptionType.NONE -> return null
            else -> {
                // Capacity 1 lets the releasing send complete without waiting for this receiver.
                val channel: Channel<Boolean> = Channel(1)
                mutex.withLock { jobs.add(channel) }
                return channel.receive()
            }
        }
    }

    /**
     * Also refreshes headers when the data has info, and then restarts draining touch events. So
     * events queued while a session was missing are sent after each update.
     */
    fun updateSession(response: SessionData?) {
        session.sessionData = response
        session.lastUpdate = Date().time
        if (response != null) {
            val info = response.info()
            if (info != null) {
                storage.store(info.id(), 3, session.appId)
                updateHeaders()
            }
        }

        Handler(Looper.getMainLooper()).post { listener?.onSessionUpdated() }

        CoroutineScope(Dispatchers.Default).launch { sendTouchEvents() }
    }

    /**
     * Blocks the calling thread until startNewSession returns, including its retries.
     */
    fun sendUrlEvent(url: String) {
        // A new session starts only when a value is stored.
        val nothingStored = storage.get(6, session.appId).isNullOrEmpty()
        if (!nothingStored) {
            listener?.onUrlOpened(url)
            runBlocking { startNewSession() }
        }
    }

    /**
     * Never monitors a host containing "perimeterx.net". For source 1, it monitors only when
     * interception is not NONE. An empty domain list monitors every host. Otherwise the host must
     * end with a listed domain: for example, "api.example.com" ends with "example.com" and returns
     * true.
     */
    fun shouldMonitorUrl(url: URL, source: Int): Boolean {
        val host = url.host
        if (!host.contains("perimeterx.net", false) &&
            (source != 1 || session.policy.urlRequestInterceptionType != PXPolicyUrlRequestInterceptionType.NONE)
        ) {
            val domains = session.policy.domains(session.appId)
            if (domains.isEmpty()) return true
            for (domain in domains) {
                if (url.host.commonSuffixWith(domain) == domain) return true
            }
            return false
        }
        return false
    }

    /**
     * Takes one event under the lock and processes it, then calls itself, until the queue is
     * empty. A failed event is skipped so the rest still go out. If touch detection is off, the
     * events stay queued.
     */
    suspend fun sendTouchEvents() {
        if (!session.policy.allowTouchDetection) return
        var touchEvent: EventType? = null
        mutex.withLock {
            if (!session.touchEvents.isEmpty()) {
                touchEvent = session.touchEvents.removeFirst()
            }
        }
        val event = touchEvent ?: return

        try {
            processEvent(event)
        } catch (e: Exception) {
        }
        sendTouchEvents()
    }

    /**
     * Several drains may run at once. Each removal happens under the lock, so each event is
     * processed once.
     */
    suspend fun addEvent(event: EventType) {
        mutex.withLock { session.touchEvents.add(event) }
        CoroutineScope(Dispatchers.Default).launch { sendTouchEvents() }
    }

    suspend fun requestWithRetry(
        event: EventType,
        sessionId: String?,
        serverResponse: ServerResponse
    ) {
        // Only INTERNAL_ERROR is swallowed, such as a response with neither a full session nor a
        // challenge. Other errors reach processEvent.
        try {
            requestCollectorResponse(event, sessionId, serverResponse)
        } catch (e: Exception) {
            if (e.message != PerimeterXErrorCode.INTERNAL_ERROR.message()) throw e
        }
    }

    suspend fun startNewSession() {
        // Incremented before each attempt and set back to 0 by a success. Starting from 0, this
        // gives at most three attempts: counts 1, 2 and 3.
        session.retryCount++
        try {
            processEvent(EventType.NEW_SESSION)
            session.retryCount = 0
        } catch (e: Exception) {
            // Retries by recursion. The count is not reset when all attempts fail, so the next
            // call starts above 0.
            if (session.retryCount < 3) startNewSession()
        }
    }

    /**
     * Releases every caller waiting in onTryToOpenUrlEvent with true and empties the list, then
     * reports the solved challenge to the delegate and the monitor.
     */
    fun notifyAppBackground() {
        CoroutineScope(Dispatchers.Default).launch {
            mutex.withLock {
                // Each channel buffers one value, so a send never waits, even for a cancelled
                // receiver.
                jobs.forEach { it.send(true) }
                jobs.clear()
            }
        }

        val appId = session.appId
        val delegate = session.delegate
        Handler(Looper.getMainLooper()).post { delegate?.perimeterxChallengeSolvedHandler(appId) }

        val monitor = MonitorService.instance
        if (monitor != null && monitor.isEnabled()) {
            monitor.state.flags?.challengeSolved = true
            Handler(Looper.getMainLooper()).post {
                monitor.onChallengeSolved()
            }
        }
    }

    /**
     * Headers are built from the stored ids, device info, the SDK version and the global uuid.
     * States 3 and 4 add an encoded marker under header 13. The session entry comes from the
     * session data if present; otherwise it uses the stored value, or a default when that value is
     * missing or empty.
     */
    fun buildHeaders(): LinkedHashMap<String, String> {
        val currentAppId = session.appId
        val sessionId = storage.get(3, currentAppId)
        // Holds the lock only long enough to copy the state, which processEvent updates.
        Metrics.lock.lock()
        val metricsState = Metrics.state
        Metrics.lock.unlock()
        val response = networkClient.serverResponse
        val uuid = SdkGlobals.uuid

        val headers = HashMap<String, String>()
        headers[Keys.header(7)] = Strings.value(7)
        response?.deviceInfo?.id?.also {
            headers[Keys.header(8)] = it
        }

        headers[Keys.header(6)] = PerimeterX.sdkVersion()

        storage.get(2, session.appId)?.also {
            if (it.isNotEmpty()) headers[Keys.header(9)] = it
        }

        headers[Keys.header(10)] = uuid

        response?.deviceInfo?.deviceId?.also {
            headers[Keys.header(11)] = it
        }

        response?.deviceInfo?.model?.also {
            headers[Keys.header(12)] = it
        }

        when (metricsState) {
            3 -> headers[Keys.header(13)] = AppHelper.xorBase64Encode(uuid, Strings.value(4))
            4 -> headers[Keys.header(13)] = AppHelper.xorBase64Encode(uuid, Strings.value(5))
        }

        val sessionInfo = session.sessionData?.info()
        val newHeaders =
            if (sessionInfo != null) {
                AppHelper.joinValuesByKey(headers, hashMapOf(Keys.header(4) to sessionInfo.id()))
            } else {
                AppHelper.joinValuesByKey(
                    headers,
                    hashMapOf(
                        Keys.header(4) to if (sessionId == null || sessionId.isEmpty())
                            Strings.value(3)
                        else sessionId
                    )
                )
            }

        // In monitor mode 1 with the monitor enabled, these entries are copied over the built map.
        // They replace any values already set under the same keys.
        val monitor = MonitorService.instance
        if (monitor != null) {
            var headersMonitor: HashMap<String, String>? = null
            if (monitor.mode == 1 && monitor.isEnabled()) {
                val state = monitor.state
                state.flags?.headersModified = true
                val botScoreUserAgent = StringFormats.format("PhantomJS/%@", state.uuid)
                headersMonitor = HashMap()

                val bypassMonitorHeader = monitor.policy.doctorBypassMonitorHeader
                if (bypassMonitorHeader != null) {
                    headersMonitor[bypassMonitorHeader] = "1"
                }

                headersMonitor[Keys.header(4)] = botScoreUserAgent
                headersMonitor[Keys.header(3)] = botScoreUserAgent
            }
            if (headersMonitor != null) {
                for (key in headersMonitor.keys) newHeaders[key] = headersMonitor[key]!!
            }
        }

        return newHeaders
    }

    /**
     * Posts to the delegate only when the headers differ from the last ones posted, so repeated
     * refreshes with no change stay silent.
     */
    fun updateHeaders() {
        val delegate = session.delegate
        val appId = session.appId
        val headers = buildHeaders()

        if (session.lastHeaders != headers) {
            session.lastHeaders = headers
            Handler(Looper.getMainLooper()).post { delegate?.perimeterxHeadersWereUpdated(headers, appId) }
        }
    }

    /**
     * The same stored slot that requestCollectorResponse writes. An empty value comes back as
     * null.
     */
    fun getSessionId(): String? {
        return storage.get(2, session.appId).nullIfEmpty()
    }

    private fun String?.nullIfEmpty(): String? = this.let { if (it.isNullOrEmpty()) null else it }
}
