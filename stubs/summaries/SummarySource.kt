// Stand-in for a preference library's summary provider (outside code, not served).
package summaries

import androidx.preference.Preference

interface SummarySource {
    fun provideSummary(preference: Preference): CharSequence?
}
