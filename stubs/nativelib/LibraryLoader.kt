// Stand-in for a native-library loader's interface (outside code, not served); the caller hands one in.
package nativelib

interface LibraryLoader {
    fun log(format: String, vararg args: Any?)
}
