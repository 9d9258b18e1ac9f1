/*
 * Carries the inputs of collector requests: account-defender fields, plus device session, device
 * info, any received challenge and its answer.
 */
package payload

import collector.Challenge
import device.DeviceSession
import response.ServerResponse

class AccountDefenderData(
    val userId: String?,
    val eventId: String?,
    val additionalData: Map<String, String>?,
    val customHeaders: Map<String, String>?
)

class RequestPayload(
    val deviceSession: DeviceSession,
    val serverResponse: ServerResponse,
    val challenge: Challenge?,
    val answer: Int?
)
