/*
 * Declares a way to give a preference its summary text, which may be null.
 */
package summary

import androidx.preference.Preference

interface SummaryProvider {
    fun getSummary(preference: Preference): CharSequence?
}
