/*
 * Sends a string value back as a MethodResult success and returns Unit. A value that is not a
 * String throws ClassCastException.
 */
package app.audio

import replies.MethodResult

import app.core.ValueCallback

class ResultReply(private val result: MethodResult, private val kind: Int) : ValueCallback {
    override fun invoke(value: Any?): Any {
        val msg = value as String
        when (kind) {
            0 -> result.success(msg)
            else -> result.success(msg)
        }
        return Unit
    }
}
