// Other names under which code reaches the method-channel stand-in (plugin.MethodChannel): one set, not a second channel.
package channels

typealias CallHandler = plugin.MethodCallHandler
typealias MethodInvocation = plugin.MethodCall
typealias CallResult = replies.MethodResult
