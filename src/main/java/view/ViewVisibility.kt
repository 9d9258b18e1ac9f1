/*
 * Turns a view's visibility into an operation state number.
 */
package view

import android.view.View

object ViewVisibility {
    /** The view's visibility as an operation state: 0 visible, 1 invisible, 2 gone. */
    fun getVisibility(view: View): Int = when (view.visibility) {
        View.VISIBLE -> 0
        View.INVISIBLE -> 1
        else -> 2
    }
}
