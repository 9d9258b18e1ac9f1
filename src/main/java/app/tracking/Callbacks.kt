/*
 * Declares a stack-frame trimming contract and the accessors an operation uses to reach its
 * context, saved state, adapter, footer and main-thread handler.
 */
package app.tracking

import android.content.Context
import framework.FrameworkAdapter
import lifecycle.LifecycleOwner

interface StackTraceFilter {
	fun removeRepeatedFrames(elements: Array<StackTraceElement>): Array<StackTraceElement>
}

interface OperationCallbacks {
	fun getContext(): Context
	fun getSavedState(): LifecycleOwner
	fun getFrameworkAdapter(): FrameworkAdapter
	fun getFooter(): Footer
	fun getMainThreadHandler(): MainThreadHandler
}
