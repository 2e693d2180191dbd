// Stand-in for a maps client's model types (outside code, not served).
package maps

import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import wrappers.ObjectHandle

/** What an icon is to look like: a square of [size] pixels in [color]. */
class IconSpec(val color: Int, val size: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(color)
        dest.writeInt(size)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IconSpec> {
            override fun createFromParcel(source: Parcel) = IconSpec(source.readInt(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<IconSpec>(size)
        }
    }
}

/** An icon the maps service made, reached through its handle. */
class MarkerIcon(val handle: ObjectHandle?)

class RemoteFailure(cause: RemoteException) : RuntimeException(cause)
