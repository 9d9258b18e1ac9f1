/*
 * Groups one collector request's session, uuid, optional ids and event kind.
 */
package request

import collector.EventType
import session.Session

class AnalyticsRequest(
    val session: Session,
    val uuid: String,
    val sessionId: String?,
    val vid: String?,
    val event: EventType
)
