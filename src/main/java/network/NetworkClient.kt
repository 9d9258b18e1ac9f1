/*
 * Reads device identity from the ANDROID_ID secure setting and the Build fields, pairs it with the
 * given touch options, and caches the result for later readers.
 */
package network

import android.content.Context
import android.os.Build
import android.provider.Settings
import device.DeviceInfo
import device.TouchOptions
import response.ServerResponse
import session.Session

class NetworkClient(val application: Context) {
    var serverResponse: ServerResponse? = null

    /** Reads the device's info; the result is kept as [serverResponse]. */
    fun requestServerResponse(session: Session, touchOptions: TouchOptions): ServerResponse {
        val androidId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID fills id, Build.DEVICE fills deviceId and Build.FINGERPRINT fills
        // fingerprint.
        val deviceInfo = DeviceInfo(androidId, Build.DEVICE, Build.MODEL, Build.FINGERPRINT)
        return ServerResponse(deviceInfo, touchOptions).also { serverResponse = it }
    }
}
