/*
 * Holds the challenge arithmetic, account-defender request fields, and a visitor and session pair
 * with its cookies.
 */
package model

import java.net.HttpCookie

object ChallengeParams {
    /** The function that the collector's challenge uses. */
    fun compute(a: Int, b: Int, c: Int, d: Int): Int = (a * b + c) xor d
}

class RequestData(val userId: String?, val eventId: String?, val additionalData: Map<String, String>?)

class SessionData(val vid: String, val sid: String, val cookies: List<HttpCookie>) {
    /** The first cookie, the session token, or null when there is none. */
    fun info(): TokenInfo? = cookies.firstOrNull()?.let(::TokenInfo)
}

class TokenInfo(private val cookie: HttpCookie) {
    fun id(): String = cookie.value
}
