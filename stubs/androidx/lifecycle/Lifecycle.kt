// Stand-in for androidx.lifecycle's view model and its factory, under the short names the code uses (not served
// from the registries reached here).
package androidx.lifecycle

/** A view model. */
open class U

/** Makes a view model of the given class. */
interface X {
    fun a(c: Class<*>): U
}
