/*
 * Holds device identity, a device session, and touch and motion switches that both start off.
 */
package device

class DeviceInfo(val id: String?, val deviceId: String?, val model: String, val fingerprint: String?)

class DeviceSession(val id: String, val model: String)

class TouchOptions {
    var touchEnabled = false
    var motionEnabled = false
}
