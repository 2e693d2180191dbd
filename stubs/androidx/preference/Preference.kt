// Stand-in for androidx.preference (not served from the registries reached here): a preference knows its context.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class ListPreference(context: Context) : Preference(context)
