/*
 * Fills each %@ in order: "%@ of %@" with (1, 2) splits into "", " of ", "" and folds to "1 of 2".
 */
package format

object StringFormats {
    /** Puts the next argument in place of each "%@". */
    fun format(format: String, vararg args: Any?): String =
        format.split("%@").reduceIndexed { i, text, part -> text + args[i - 1] + part }
}
