// Stand-in for Flutter's method-channel plumbing (the engine is a host that is not here): a channel keeps
// the handler set on it by name, and the Dart side's stand-in invokes methods through it.
package plugin

import replies.MethodResult

/** One call from Dart: the method name and its arguments (a map, or null). */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

class MethodChannel(val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** What Dart's invokeMethod does: the handler answers through [result]; no handler answers notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, result: MethodResult) {
        // This runs the local handler, whereas Flutter's Android MethodChannel.invokeMethod sends
        // the call to the Dart side.
        handlers[name]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    companion object {
        private val handlers = HashMap<String, MethodCallHandler>()
    }
}
