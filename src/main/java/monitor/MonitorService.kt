/*
 * Models a diagnostic monitor: its policy names a bypass header, its state says whether it is
 * active, and two flag sets record which SDK steps happened, MonitorFlags for what was sent and
 * MonitorChecks for what was set or reported. The record methods here only ever turn a check on,
 * never off.
 */
package monitor

/** A diagnostic mode that the app turns on by setting [instance]; mode 1 sends the bot user agent. */
class MonitorService(val mode: Int, val policy: MonitorPolicy, val state: MonitorState) {
    val checks = MonitorChecks()

    fun isEnabled() = state.active

    fun reportAdditionalData() {
        checks.additionalDataReported = true
    }

    fun onChallengeSolved() {
        checks.challengeSolved = true
    }

    fun onSessionUpdated() {
        checks.sessionUpdated = true
    }

    companion object {
        var instance: MonitorService? = null
    }
}

class MonitorPolicy(val doctorBypassMonitorHeader: String?)

class MonitorState(val active: Boolean, val uuid: String, val flags: MonitorFlags? = MonitorFlags())

class MonitorFlags {
    var deviceIdSent = false
    var userIdSent = false
    var customParametersSent = false
    var requestBlocked = false
    var challengeSolved = false
    var headersModified = false
}

class MonitorChecks {
    var deviceIdSet = false
    var userIdSet = false
    var additionalDataReported = false
    var challengeSolved = false
    var sessionUpdated = false
}
