/*
 * Models a parsed block response and a fixed, ordered set of cookie-name kinds.
 */
package api

import org.json.JSONObject

/** A block response: [result] is the address of the challenge page to show. */
class ApiResponse(json: JSONObject) {
    val result: String? = if (json.has("result")) json.getString("result") else null
}

enum class CookieNameType {
    VISITOR, SESSION, FLAG, MARKER;

    companion object {
        /**
         * take(2) gives [VISITOR, SESSION]; a count above four yields all four, and a negative
         * count throws.
         */
        fun types(count: Int): List<CookieNameType> = entries.take(count)

        fun index(type: CookieNameType): Int = type.ordinal
    }
}
