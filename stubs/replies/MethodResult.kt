// Stand-in for Flutter's method-call result (the engine is a host that is not here): how a handler answers Dart.
package replies

interface MethodResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}
