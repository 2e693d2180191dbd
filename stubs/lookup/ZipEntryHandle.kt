// Stand-in for a native-library loader's found entry (outside code, not served): a library packed in an APK.
package lookup

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryHandle(val kind: Int) {
    var zipFile: ZipFile? = null
    var zipEntry: ZipEntry? = null

    fun readBytes(): ByteArray = zipFile!!.getInputStream(zipEntry!!).use { it.readBytes() }
}
