/*
 * Shows a challenge page in a WebView activity and routes the solution back. present starts
 * ChallengeActivity with the page address, and the page's solved() call reaches the stored
 * manager, which clears the session's in-progress flag and notifies its SessionManager.
 */
package challenge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import api.ApiResponse
import session.SessionManager

class ChallengeManager {
    lateinit var listener: SessionManager

    /** Shows the challenge page of [apiResponse] in ChallengeActivity. */
    fun present(apiResponse: ApiResponse, sessionId: String?) {
        // The activity holds no reference to this manager, so this static slot is how solved()
        // finds it.
        current = this
        listener.context.startActivity(
            Intent(listener.context, ChallengeActivity::class.java)
                .putExtra(EXTRA_URL, apiResponse.result)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun onSolved() {
        listener.session.challengeInProgress = false
        listener.notifyAppBackground()
    }

    companion object {
        const val EXTRA_URL = "url"
        var current: ChallengeManager? = null
    }
}

/** Shows the challenge page; the page calls solved() on its JavaScript interface "challenge". */
class ChallengeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "challenge")
        webView.loadUrl(intent.getStringExtra(ChallengeManager.EXTRA_URL).orEmpty())
        setContentView(webView)
    }

    @JavascriptInterface
    fun solved() = runOnUiThread {
        ChallengeManager.current?.onSolved()
        finish()
    }
}
