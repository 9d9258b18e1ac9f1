// Stand-in for androidx.preference's Preference and EditTextPreference: the real AAR needs its own
// R class and a tree of other AARs under Robolectric. Only what this project calls is here.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class EditTextPreference(context: Context) : Preference(context) {
    /**
     * Stored only; the real setter persists.
     */
    var text: String? = null
}
