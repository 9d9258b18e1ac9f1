/*
 * Holds one shared sentinel object, meant to be compared by identity.
 */
package util

object Defaults {
    val defaultValue = Any()
}
