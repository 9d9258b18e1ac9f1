/*
 * Bundles the objects a tracked fragment operation needs, and gives null-check helpers whose
 * contracts let the compiler treat a checked value as non-null afterwards.
 */
package app.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import framework.FrameworkAdapter
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import lifecycle.LifecycleOwner

class FragmentStateManager

class FragmentHost

class Footer

class MainThreadHandler : Handler(Looper.getMainLooper()) {
	/**
	 * Passing null as the token removes every pending callback and message on this handler.
	 */
	fun reset() = removeCallbacksAndMessages(null)
}

class FragmentRecord(
	val context: Context,
	val lifecycleOwner: LifecycleOwner,
	val frameworkAdapter: FrameworkAdapter,
	val fragmentStateManager: FragmentStateManager?,
	val fragmentHost: FragmentHost?,
	val footer: Footer?,
	val mainThreadHandler: MainThreadHandler?
) {
	@OptIn(ExperimentalContracts::class)
	companion object {
		fun ensureCreated(value: Any?) {
			contract { returns() implies (value != null) }
			// checkNotNull throws IllegalStateException on null; once it returns, the contract
			// lets callers use the value as non-null.
			checkNotNull(value) { "Not created yet" }
		}

		fun ensureInitialized(value: Any?) {
			contract { returns() implies (value != null) }
			checkNotNull(value) { "Not initialized yet" }
		}
	}
}
