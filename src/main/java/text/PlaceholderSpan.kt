/*
 * A distinct SpannableStringBuilder subtype, so placeholders can be told apart by their type.
 */
package text

import android.text.SpannableStringBuilder

class PlaceholderSpan : SpannableStringBuilder()
