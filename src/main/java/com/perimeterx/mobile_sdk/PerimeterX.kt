/*
 * Starts the SDK: records the application and optional callback in SdkGlobals, builds a
 * SessionManager wired to a ChallengeManager, an AppHelper and a NetworkClient, copies the app id,
 * policy and delegate into its session, and begins a new session on a background coroutine. The
 * manager is returned at once, so its session fills in only after that coroutine runs. A lifecycle
 * hook shows any challenge that was held back while the app was in the background.
 */
package com.perimeterx.mobile_sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.tracking.AppHelper
import challenge.ChallengeManager
import com.perimeterx.mobile_sdk.main.PXPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkClient
import session.SdkCallback
import session.SdkGlobals
import session.SessionDelegate
import session.SessionManager

object PerimeterX {
    fun sdkVersion() = "1.0.0"

    fun start(
        application: Application,
        appId: String,
        policy: PXPolicy,
        delegate: SessionDelegate?,
        listener: SdkCallback?
    ): SessionManager {
        SdkGlobals.application = application
        // A null listener leaves any earlier controller in place.
        if (listener != null) SdkGlobals.controller = listener
        val challengeManager = ChallengeManager()
        val manager = SessionManager(application, listener, challengeManager, AppHelper(0), NetworkClient(application))
        manager.session.appId = appId
        manager.session.policy = policy
        manager.session.delegate = delegate
        // A challenge that arrived while the app was in the background is shown on the next resume.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                val response = manager.session.pendingResponse ?: return
                // Cleared before presenting so the challenge is shown once, even though every
                // later resume runs this hook.
                manager.session.pendingResponse = null
                challengeManager.present(response, manager.getSessionId())
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        CoroutineScope(Dispatchers.Default).launch { manager.startNewSession() }
        return manager
    }
}
