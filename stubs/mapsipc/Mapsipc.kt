// Stand-in for a maps client's binder plumbing (outside code, not served), and for the maps service on the far
// side, which belongs to a host (Google Play services): a plain binder that makes the icon a spec asks for.
package mapsipc

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import ipc.BaseProxy
import maps.IconSpec
import wrappers.ObjectHandleStub

const val ICON_FACTORY = "mapsipc.IconFactory"

class IconFactoryProxy(remote: IBinder) : BaseProxy(remote, ICON_FACTORY)

object ParcelHelper {
    /** A flag (1, or 0 for null), then the object itself. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

/** The maps service's stand-in: code 8 reads an IconSpec and replies with a handle to the bitmap made from it. */
class IconFactoryService : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 8) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(ICON_FACTORY)
        data.readInt() // the flag ParcelHelper wrote
        val spec = IconSpec.CREATOR.createFromParcel(data)
        val icon = Bitmap.createBitmap(spec.size, spec.size, Bitmap.Config.ARGB_8888).apply { eraseColor(spec.color) }
        reply!!.writeNoException()
        reply.writeStrongBinder(ObjectHandleStub(icon))
        return true
    }
}
