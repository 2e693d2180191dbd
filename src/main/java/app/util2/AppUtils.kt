/*
 * Gathers static helpers and one multi-interface class whose callbacks each have a small fixed
 * behaviour. The companion helpers find a native library inside the app's base and split APKs, map
 * HTTP statuses to error codes, build marker icons through a binder proxy, and clamp buffer sizes.
 * apkPaths feeds both findLibraryInApk and supportedAbis. The ABI names that supportedAbis returns
 * have the form that findLibraryInApk puts into its entry paths. The mode field, fixed by the
 * constructor, changes only equals and toString.
 */
package app.util2

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.obnelia.obnelia.R
import auth.AuthFailure
import buffers.GrowableBuffer
import channels.CallHandler
import channels.CallResult
import channels.MethodInvocation
import checks.Require
import collections.SmallSet
import collections.SparseMap
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import errors.ErrorCode
import executors.WrappedExecutor
import ipc.BaseProxy
import lookup.ZipEntryHandle
import maps.IconSpec
import maps.MarkerIcon
import maps.RemoteFailure
import mapsinit.MapsRegistry
import mapsipc.IconFactoryProxy
import mapsipc.ParcelHelper
import modules.VersionSelector
import modules.VersionSource
import nativelib.LibraryLoader
import providers.InstanceProvider
import scrolling.ScrollFeedback
import selection.ModuleChoice
import setup.Component
import streams.SizedBuffer
import summaries.SummarySource
import timing.TimeSource
import viewmodels.DefaultViewModel
import wrappers.ObjectHandleStub
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.regex.Pattern
import java.util.zip.ZipFile

class AppUtils : ScrollFeedback, CallHandler, InstanceProvider, TimeSource, Continuation<Any?, Any>,
    ViewModelProvider.Factory, SummarySource, VersionSelector {

    companion object {
        @JvmField
        var instance: AppUtils? = null

        // Buffer size is clamped to the range 4 KiB .. 1 MiB.
        @JvmStatic
        fun createBuffer(size: Int): SizedBuffer {
            // For example, 100 becomes 4096, 2,000,000 becomes 1048576, 65536 is kept, and a
            // negative size becomes 4096.
            val min = Math.min(1048576, Math.max(4096, size))
            return SizedBuffer(GrowableBuffer(), min)
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument does nothing, and an IOException from close is dropped, so callers
            // can use this in cleanup without a second throw.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        // Opens each APK (up to 5 attempts) and looks for lib/<abi>/<libraryName>.
        @JvmStatic
        fun findLibraryInApk(
            context: Context,
            abis: Array<String>,
            libraryName: String,
            loader: LibraryLoader
        ): ZipEntryHandle? {
            // Paths come base APK first, so a match in the base APK is returned before any split
            // is searched.
            for (apkPath in apkPaths(context)) {
                var file: ZipFile? = null
                var attempt = 0
                // attempt++ < 5 runs the loop for attempt values 0 to 4, giving five tries. A
                // failed open tries again and a successful one breaks out. If all five fail, file
                // stays null and this APK is skipped.
                while (attempt++ < 5) {
                    try {
                        file = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                    } catch (e: IOException) {
                        continue
                    }
                    break
                }
                if (file != null) {
                    var pass = 0
                    while (pass++ < 5) {
                        // Within a pass the abis are tried in array order, so the first listed ABI
                        // that has the entry wins.
                        for (abi in abis) {
                            val separatorChar = File.separatorChar
                            // With '/' as separator, abi "x86_64" and libraryName "libfoo.so" give
                            // "lib/x86_64/libfoo.so".
                            val entryPath = "lib" + separatorChar + abi + separatorChar + libraryName
                            loader.log("Looking for %s in APK %s...", entryPath, apkPath)
                            val entry = file.getEntry(entryPath)
                            if (entry != null) {
                                // Returning here skips the close below, so the open ZipFile goes
                                // out inside the handle and closing it falls to the caller.
                                val handle = ZipEntryHandle(2)
                                handle.zipFile = file
                                handle.zipEntry = entry
                                return handle
                            }
                        }
                    }
                    // Reached only when no ABI matched in this APK.
                    try {
                        file.close()
                    } catch (e: IOException) {
                    }
                }
            }
            // Null when no APK could be opened or none contains the entry.
            return null
        }

        @JvmStatic
        fun codeForHttpStatus(status: Int): ErrorCode {
            // Any status not listed, such as 302 or 502, maps to UNKNOWN.
            return when (status) {
                200 -> ErrorCode.OK
                409 -> ErrorCode.ABORTED
                429 -> ErrorCode.RESOURCE_EXHAUSTED
                400 -> ErrorCode.INVALID_ARGUMENT
                401 -> ErrorCode.UNAUTHENTICATED
                403 -> ErrorCode.PERMISSION_DENIED
                404 -> ErrorCode.NOT_FOUND
                503 -> ErrorCode.UNAVAILABLE
                504 -> ErrorCode.DEADLINE_EXCEEDED
                499 -> ErrorCode.CANCELLED
                500 -> ErrorCode.INTERNAL
                501 -> ErrorCode.UNIMPLEMENTED
                else -> ErrorCode.UNKNOWN
            }
        }

        @JvmStatic
        fun createIcon(spec: IconSpec): MarkerIcon {
            try {
                val factory = MapsRegistry.iconFactory
                Require.notNull(factory, "IBitmapDescriptorFactory is not initialized")
                // The cast throws ClassCastException if the registered factory is some other type.
                val proxy: BaseProxy = factory as IconFactoryProxy
                val request = proxy.obtainRequest()
                ParcelHelper.writeParcelable(request, spec)
                val reply = proxy.transact(request, 8)
                // The reply's strong binder is wrapped as an object handle. The reply parcel is
                // recycled before MarkerIcon is built, so nothing reads it afterwards.
                val handle = ObjectHandleStub.asInterface(reply.readStrongBinder())
                reply.recycle()
                return MarkerIcon(handle)
            } catch (e: RemoteException) {
                // Binder failures reach callers as RemoteFailure, not as RemoteException.
                throw RemoteFailure(e)
            }
        }

        // Collects the ABI folder names under which the library is packed in the APKs.
        @JvmStatic
        fun supportedAbis(context: Context, libraryName: String): Array<String> {
            val separatorChar = File.separatorChar
            // With '/', this matches "lib/<abi>/<libraryName>" where the ABI segment holds no
            // separator. So "lib/arm64-v8a/libfoo.so" yields "arm64-v8a", while
            // "lib/a/b/libfoo.so" does not match.
            val pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName)
            // The set merges an ABI found in several APKs into one entry. The order of the
            // returned array is therefore unspecified.
            val set = HashSet<String>()
            for (apkPath in apkPaths(context)) {
                val file: ZipFile
                try {
                    file = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    // Unlike findLibraryInApk, an APK that fails to open is skipped at once, with
                    // no retries.
                    continue
                }
                try {
                    val entries = file.entries()
                    while (entries.hasMoreElements()) {
                        val matcher = pattern.matcher(entries.nextElement().name)
                        if (matcher.matches()) {
                            set.add(matcher.group(1))
                        }
                    }
                } finally {
                    // Runs even if enumerating entries throws, so each opened APK is closed.
                    closeQuietly(file)
                }
            }
            return set.toTypedArray()
        }

        // Base APK first, followed by any split APKs.
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun apkPaths(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            // A null or empty split list falls through to a one-element array holding only
            // sourceDir.
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                val paths = arrayOfNulls<String>(splitSourceDirs.size + 1)
                paths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
                // Every slot is filled (slot 0 is sourceDir, slots 1..n are the splits), so two
                // splits give an array of three.
                return paths as Array<String>
            }
            return arrayOf(applicationInfo.sourceDir)
        }
    }

    /**
     * Only the Int constructor can set 0. The Component constructor sets 18 and the no-arg
     * constructor sets 19.
     */
    @JvmField
    val mode: Int

    constructor(mode: Int) {
        this.mode = mode
    }

    constructor(component: Component) {
        mode = 18
    }

    constructor() {
        mode = 19
        SparseMap(0)
        SmallSet()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every call returns a new DefaultViewModel whatever modelClass asks for. The unchecked
        // cast is only checked where the caller uses the result as T.
        return DefaultViewModel() as T
    }

    override fun currentTime(): Long {
        // Milliseconds since boot, including deep sleep. This clock is monotonic and not
        // wall-clock time.
        return SystemClock.elapsedRealtime()
    }

    // Prefers the primary version; otherwise falls back when one is available.
    override fun select(context: Context, s: String, versions: VersionSource): ModuleChoice {
        // For example, primary 3 gives selection 1. Primary 0 with fallback 2 gives selection -1.
        // If both are 0, selection keeps whatever ModuleChoice starts with, and both version
        // fields are still recorded.
        val choice = ModuleChoice()
        val primary = versions.getPrimaryVersion(context, s, true)
        choice.primaryVersion = primary
        if (primary != 0) {
            choice.selection = 1
            return choice
        }
        val fallback = versions.getFallbackVersion(context, s)
        choice.fallbackVersion = fallback
        if (fallback != 0) {
            choice.selection = -1
        }
        return choice
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        val listPreference = preference as ListPreference
        // isEmpty is true for both a null and an empty entry, so either shows the "not set"
        // string.
        if (TextUtils.isEmpty(listPreference.entry)) {
            return listPreference.context.getString(R.string.not_set)
        }
        return listPreference.entry
    }

    override fun equals(other: Any?): Boolean {
        // In mode 0, equality needs only an exact AppUtils class. The other object's mode is not
        // compared, so a mode-0 instance equals a mode-18 one.
        when (mode) {
            0 -> {
                if (this === other) {
                    return true
                }
                return other != null && AppUtils::class.java == other.javaClass
            }
            else -> return super.equals(other)
        }
    }

    override fun get(): Any {
        // Each call builds a new single-thread executor with its own worker thread. No executor is
        // shared between calls.
        return WrappedExecutor(Executors.newSingleThreadExecutor())
    }

    @Throws(IOException::class)
    fun serializeToBase64(list: List<*>): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Java serialization needs the list and every element to be Serializable; otherwise a
        // NotSerializableException, which is an IOException, is thrown.
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(list)
        // Flushing pushes buffered object data into the byte stream before toByteArray reads it.
        objectOutputStream.flush()
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature?>? {
        // Throws NameNotFoundException when the package is not installed. The signatures array
        // itself may be null.
        return packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNATURES
        ).signatures
    }

    override fun onMethodCall(methodCall: MethodInvocation, result: CallResult) {
        // Every call, whatever the method, is answered with a success carrying null.
        result.success(null)
    }

    /**
     * Both scroll-feedback callbacks ignore their arguments.
     */
    override fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean) {}

    override fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int) {}

    override fun then(task: Task<Any?>): Any {
        val exception: Exception? = task.exception
        // Only a failed task whose exception is an AuthFailure with exactly this error code is
        // replaced by a completed task holding null. Every other task, successes included, is
        // passed through unchanged.
        if (!task.isSuccessful && exception is AuthFailure
            && exception.errorCode.equals("ERROR_INTERNAL_SUCCESS_SIGN_OUT")
        ) {
            return Tasks.forResult(null)
        }
        return task
    }

    override fun toString(): String {
        return when (mode) {
            // Other modes fall back to Object.toString, the class name plus a hash.
            0 -> "MemoryEagerGcSettings{}"
            else -> super.toString()
        }
    }
}
