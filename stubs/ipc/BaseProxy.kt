// Stand-in for a client library's binder proxy base (outside code, not served): builds requests carrying the
// interface token and sends them to the remote binder.
package ipc

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

open class BaseProxy(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainRequest(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends [request] (recycled here) and returns the reply; an exception the remote wrote is rethrown. */
    fun transact(request: Parcel, code: Int): Parcel {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, request, reply, 0)
            reply.readException()
        } catch (e: Exception) {
            reply.recycle()
            throw e
        } finally {
            request.recycle()
        }
        return reply
    }
}
