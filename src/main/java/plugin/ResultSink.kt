/*
 * Adapts a lambda to the method-result interface and computes padded encoded lengths.
 */
package plugin

import channel.MethodResult

class ResultSink(private val callback: (Any?) -> Unit) : MethodResult {
    fun success(result: Any?) = callback(result)
}

object CharBufferMath {
    /** The padded length when groups of [group] units of [bitsIn] bits become characters of [bitsOut] bits. */
    fun encodedLength(length: Int, bitsIn: Int, bitsOut: Int, group: Int): Int =
        (length + group - 1) / group * (group * bitsIn / bitsOut)
}
