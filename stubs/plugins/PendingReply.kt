// Another name for the method-channel stand-in's result (replies.MethodResult).
package plugins

typealias PendingReply = replies.MethodResult
