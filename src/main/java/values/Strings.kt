/*
 * Maps numeric keys to fixed header values; a missing key, such as 6, throws
 * NoSuchElementException.
 */
package values

/** The fixed header values that buildHeaders uses. */
object Strings {
    private val values = mapOf(
        3 to "none",
        4 to "network-error",
        5 to "ssl-error",
        7 to "android"
    )

    fun value(n: Int): String = values.getValue(n)
}
