/*
 * Answers whether this app's own process is the foreground process, using the running-process list
 * from ActivityManager.
 */
package android.support.v4.media.session

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process

object ProcessState {
    /** True when the app's process is in the foreground, so that a challenge can be shown now. */
    fun isInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list becomes empty, so the answer is then false.
        return manager.runningAppProcesses.orEmpty().any {
            it.pid == Process.myPid() && it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
