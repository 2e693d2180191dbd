// Stand-in for a dynamic-module loader's version choice (outside code, not served); the caller hands in the source.
package modules

import android.content.Context
import selection.ModuleChoice

interface VersionSource {
    fun getPrimaryVersion(context: Context, moduleId: String, allowUpdate: Boolean): Int
    fun getFallbackVersion(context: Context, moduleId: String): Int
}

interface VersionSelector {
    fun select(context: Context, s: String, versions: VersionSource): ModuleChoice
}
