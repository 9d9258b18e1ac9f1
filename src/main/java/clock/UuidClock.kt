/*
 * Holds a single process-wide timestamp that starts at zero.
 */
package clock

object UuidClock {
    var lastTime = 0L
}
