/*
 * Builds the JSON body for a collector request from the session, device info, touch options, any
 * echoed challenge with its answer and any account-defender data, posts it, and parses the reply.
 * CollectorResponse reads the session id, visitor id, invalid-app flag, token cookies and a
 * six-number Challenge, which the caller sends back with its answer through RequestPayload. Both
 * failure paths throw: a status outside 200 to 299 as IOException, an invalid app id as a plain
 * Exception.
 */
package collector

import com.perimeterx.mobile_sdk.PerimeterXErrorCode
import java.io.IOException
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import payload.AccountDefenderData
import payload.RequestPayload
import request.AnalyticsRequest

class Challenge(val value1: Int, val value2: Int, val value3: Int, val value4: Int, val value5: Int, val value6: Int) {
    /**
     * Each of the six keys must be present as an int, or getInt throws JSONException.
     */
    constructor(json: JSONObject) : this(
        json.getInt("value1"), json.getInt("value2"), json.getInt("value3"),
        json.getInt("value4"), json.getInt("value5"), json.getInt("value6")
    )

    /**
     * Writes the same six keys the JSON constructor reads, so a challenge round-trips unchanged.
     */
    fun toJson(): JSONObject = JSONObject().put("value1", value1).put("value2", value2).put("value3", value3)
        .put("value4", value4).put("value5", value5).put("value6", value6)
}

/** The collector's answer: a session id, a visitor id, token cookies and a challenge. */
class CollectorResponse(json: JSONObject) {
    val sid: String? = if (json.has("sid")) json.getString("sid") else null
    val vid: String? = if (json.has("vid")) json.getString("vid") else null
    /**
     * optBoolean gives false when the key is missing.
     */
    val invalidAppId = json.optBoolean("invalidAppId")
    /**
     * Each element needs a string name and value, and nothing else from it is kept; a missing
     * array gives an empty list.
     */
    val items: List<HttpCookie> = json.optJSONArray("items")?.let { items ->
        (0 until items.length()).map(items::getJSONObject).map { HttpCookie(it.getString("name"), it.getString("value")) }
    }.orEmpty()
    val challenge = json.optJSONObject("challenge")?.let(::Challenge)
}

/** Posts a request to the collector at the policy's address and returns its answer. */
class CollectorSender {
    fun send(request: AnalyticsRequest, payload: RequestPayload, accountDefenderData: AccountDefenderData?): CollectorResponse {
        val deviceInfo = payload.serverResponse.deviceInfo
        val touchOptions = payload.serverResponse.touchOptions
        // putOpt skips null values, so absent ids and fingerprint leave their keys out instead of
        // writing null.
        val device = JSONObject().putOpt("id", deviceInfo.id).putOpt("deviceId", deviceInfo.deviceId)
            .put("model", deviceInfo.model).putOpt("fingerprint", deviceInfo.fingerprint)
            .put("sessionId", payload.deviceSession.id)
            .put("touch", touchOptions.touchEnabled).put("motion", touchOptions.motionEnabled)
        val body = JSONObject().put("appId", request.session.appId).put("uuid", request.uuid)
            .putOpt("sid", request.sessionId).putOpt("vid", request.vid).put("event", request.event.name)
            .put("device", device).putOpt("challenge", payload.challenge?.toJson()).putOpt("answer", payload.answer)
        if (accountDefenderData != null) {
            body.putOpt("userId", accountDefenderData.userId).putOpt("eventId", accountDefenderData.eventId)
                .putOpt("additionalData", accountDefenderData.additionalData?.let(::JSONObject))
                .putOpt("customHeaders", accountDefenderData.customHeaders?.let(::JSONObject))
        }
        val connection = URL(request.session.policy.collectorUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) throw IOException("The collector answered ${connection.responseCode}")
            val response = CollectorResponse(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            // Thrown here too, so that callers which drop the answer (account-defender requests) hear it.
            if (response.invalidAppId) throw Exception(PerimeterXErrorCode.INVALID_APP_ID.message())
            return response
        } finally {
            // Runs on every path, including both thrown ones.
            connection.disconnect()
        }
    }
}
