/*
 * Stores strings in one private preferences file, keyed by slot then app id, so slot 2 for app1
 * becomes "2_app1".
 */
package persistence

import android.content.Context
import session.SdkGlobals

/** Values kept in the app's SharedPreferences under a slot and an app id. */
class SessionStorage {
    private val preferences
        get() = SdkGlobals.application!!.getSharedPreferences("session_storage", Context.MODE_PRIVATE)

    /** Storing null removes the value. */
    fun store(value: String?, slot: Int, appId: String) {
        val editor = preferences.edit()
        if (value == null) editor.remove("${slot}_$appId") else editor.putString("${slot}_$appId", value)
        editor.apply()
    }

    fun get(slot: Int, appId: String): String? = preferences.getString("${slot}_$appId", null)

    companion object {
        val instance = SessionStorage()
    }
}
