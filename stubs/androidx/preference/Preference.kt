// Stand-in for androidx.preference (not served from the registries reached here): a preference knows its context,
// and a list preference shows the entry that stands beside its selected value.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class ListPreference(context: Context) : Preference(context) {
    /**
     * Starts empty here, where androidx's ListPreference returns null entries until they are set.
     */
    var entries: Array<CharSequence> = emptyArray()
    var entryValues: Array<CharSequence> = emptyArray()
    var value: String? = null

    val entry: CharSequence?
        get() = entries.getOrNull(entryValues.indexOfFirst { it.toString() == value })
}
