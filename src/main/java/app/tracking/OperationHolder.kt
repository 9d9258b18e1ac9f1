/*
 * Wraps one state object whose kind the constructor fixes: an identity-based set for type 3, a
 * LinkedHashMap for any other type, a FragmentRecord, or an Operation. Each method casts state to
 * the kind it needs, so calling it on a holder built another way throws ClassCastException. The
 * set form fires onAttached and onDetached as it goes from empty to non-empty and back. The
 * FragmentRecord form serves the OperationCallbacks getters, passing some values through a
 * FragmentRecord check before returning them.
 */
package app.tracking

import android.content.Context
import android.view.View
import com.google.android.gms.common.internal.Preconditions
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import fragment.Operation
import framework.FrameworkAdapter
import lifecycle.LifecycleOwner
import view.ViewVisibility

abstract class OperationHolder : OperationCallbacks {
	val state: Any

	constructor(type: Int) {
		this.state = when (type) {
			// Membership goes by identity, so two equal but distinct items count separately.
			3 -> Collections.newSetFromMap( IdentityHashMap<Any, Boolean>() )
			else -> LinkedHashMap<Any, Any>()
		}
	}

	constructor(fragmentRecord: FragmentRecord) {
		Preconditions.checkNotNull(fragmentRecord)
		this.state = fragmentRecord
	}

	constructor(operation: Operation) {
		this.state = operation
	}

	fun isVisibleChanged(): Boolean {
		val operation = state as Operation
		val view: View? = operation.fragment.view
		val currentVisibility = if (view != null) ViewVisibility.getVisibility(view) else 0

		val finalState = operation.finalState

		// Returns false only when the values differ and one of them is 2; a missing view counts as
		// 0.
		return currentVisibility == finalState ||
				!(currentVisibility == 2 || finalState == 2)
	}

	fun setItemActive(item: Any, active: Boolean) {
		@Suppress("UNCHECKED_CAST")
		val mutableSet = state as MutableSet<Any>
		val previousSize = mutableSet.size

		if (active) {
			mutableSet.add(item)
			// The size is read before adding, so onAttached fires once for the first item; adding
			// an item already present never fires it.
			if (previousSize == 0) onAttached()
		} else {
			// onDetached fires only when the removed item was the last one; removing an absent
			// item does nothing.
			if (mutableSet.remove(item) && previousSize == 1) {
				onDetached()
			}
		}
	}

	abstract fun onAttached()

	abstract fun onDetached()

	fun getFragmentStateManager(): FragmentStateManager {
		val value = (state as FragmentRecord).fragmentStateManager
		FragmentRecord.ensureCreated(value)
		return value
	}

	fun getFragmentHost(): FragmentHost {
		val value = (state as FragmentRecord).fragmentHost
		FragmentRecord.ensureCreated(value)
		return value
	}

	fun resetLayout() {
		val value = (state as FragmentRecord).mainThreadHandler
		FragmentRecord.ensureInitialized(value)
		value.reset()
	}

	override fun getContext(): Context {
		return (state as FragmentRecord).context
	}

	override fun getSavedState(): LifecycleOwner {
		return (state as FragmentRecord).lifecycleOwner
	}

	override fun getFrameworkAdapter(): FrameworkAdapter {
		return (state as FragmentRecord).frameworkAdapter
	}

	override fun getFooter(): Footer {
		val value = (state as FragmentRecord).footer
		FragmentRecord.ensureInitialized(value)
		return value
	}

	override fun getMainThreadHandler(): MainThreadHandler {
		val value = (state as FragmentRecord).mainThreadHandler
		FragmentRecord.ensureInitialized(value)
		return value
	}
}
