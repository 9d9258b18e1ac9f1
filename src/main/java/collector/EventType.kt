/*
 * Lists the collector event kinds and keeps a shared state number that is written under a lock.
 */
package collector

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

enum class EventType {
    NEW_SESSION, ACCOUNT_DEFENDER_EVENT, TOUCH_EVENT;

    fun isTouchAllowed() = this == TOUCH_EVENT
}

object Metrics {
    val lock = ReentrantLock()
    var state = 0

    fun updateState(n: Int) = lock.withLock { state = n }
}
