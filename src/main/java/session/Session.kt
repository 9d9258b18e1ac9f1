/*
 * Holds one SDK session's mutable state, the app's two callback interfaces, and process-wide
 * globals. SdkGlobals.uuid is made once per process, and controller must be assigned before it is
 * read or a lateinit error is thrown.
 */
package session

import android.app.Application
import api.ApiResponse
import collector.EventType
import com.perimeterx.mobile_sdk.main.PXPolicy
import java.util.UUID
import model.RequestData
import model.SessionData

class Session {
    var appId = ""
    var policy = PXPolicy()
    var delegate: SessionDelegate? = null
    var sessionData: SessionData? = null
    var touchEvents = arrayListOf<EventType>()
    var cookies = hashMapOf<String, String>()
    var lastHeaders: Map<String, String> = hashMapOf()
    /**
     * Account-defender requests queued while no session exists; the tests show them sent once a
     * new session starts.
     */
    var pendingRequests = arrayListOf<RequestData>()
    var customHeaders = hashMapOf<String, String>()
    var initialized = false
    var lastUpdate = 0L
    var retryCount = 0
    var challengeInProgress = false
    /**
     * Set when a challenge arrives with the app in the background; the resume hook in start clears
     * and shows it.
     */
    var pendingResponse: ApiResponse? = null
}

/** The caller's interface, given to start. */
interface SdkCallback {
    fun onSessionIdChanged()
    fun onSessionUpdated()
    fun onUrlOpened(url: String)
    fun onInvalidAppId()
    fun onSessionReady()
}

/** The app's interface behind session.delegate. */
interface SessionDelegate {
    fun perimeterxRequestBlockedHandler(sessionId: String, appId: String)
    fun perimeterxChallengeSolvedHandler(appId: String)
    fun perimeterxHeadersWereUpdated(headers: Map<String, String>, appId: String)
}

object SdkGlobals {
    var application: Application? = null
    val uuid: String = UUID.randomUUID().toString()
    lateinit var controller: SdkCallback
}
