/*
 * Pairs a platform Fragment with the integer state it should end in.
 */
package fragment

import android.app.Fragment

class Operation(val fragment: Fragment, val finalState: Int)
