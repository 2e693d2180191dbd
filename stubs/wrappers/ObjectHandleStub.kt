// Stand-in for a client library's object handle (outside code, not served): a binder that carries an object
// within this process.
package wrappers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ObjectHandle : IInterface {
    fun unwrap(): Any?
}

open class ObjectHandleStub(private val wrapped: Any?) : Binder(), ObjectHandle {
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun unwrap() = wrapped

    companion object {
        const val DESCRIPTOR = "wrappers.ObjectHandle"

        /** The handle behind [binder]; only handles made in this process are known. */
        @JvmStatic
        fun asInterface(binder: IBinder?): ObjectHandle? = binder?.queryLocalInterface(DESCRIPTOR) as ObjectHandle?
    }
}
