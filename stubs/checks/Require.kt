// Stand-in for a preconditions helper (outside code, not served).
package checks

object Require {
    @JvmStatic
    fun <T> notNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
