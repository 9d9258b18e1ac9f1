/*
 * Models a named call with untyped arguments and the handler that answers it.
 */
package channel

class MethodCall(val method: String, val arguments: Any?)

interface MethodResult

interface MethodCallHandler {
    fun onMethodCall(methodCall: MethodCall, methodResult: MethodResult)
}
