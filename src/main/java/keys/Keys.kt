/*
 * Maps numeric keys to header names; getValue throws NoSuchElementException for a key that is
 * absent, such as 5.
 */
package keys

/** The names of the headers that buildHeaders sets. */
object Keys {
    private val headers = mapOf(
        3 to "User-Agent",
        4 to "Authorization",
        6 to "X-SDK-Version",
        7 to "X-Platform",
        8 to "X-Android-Id",
        9 to "X-Session-Id",
        10 to "X-UUID",
        11 to "X-Device",
        12 to "X-Device-Model",
        13 to "X-Collector-Error"
    )

    fun header(n: Int): String = headers.getValue(n)
}
