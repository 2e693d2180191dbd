// Stand-in for a dependency-injection provider (outside code, not served).
package providers

interface InstanceProvider {
    fun get(): Any
}
