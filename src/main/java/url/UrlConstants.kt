/*
 * Returns URL fragments by number; any number other than 1 or 2 throws.
 */
package url

object UrlConstants {
    fun getPart(i: Int): String = when (i) {
        1 -> "www"
        2 -> "."
        else -> throw IllegalArgumentException("No URL part $i")
    }
}
