/*
 * Drives OperationHolder through anonymous subclasses built from an Operation, a FragmentRecord or
 * an integer, checking visibility-change detection, attach and detach counting per item, accessors
 * that throw for absent parts, and resetLayout clearing the main-thread handler.
 */
package app.tracking

import android.app.Fragment
import android.os.Looper
import android.view.View
import fragment.Operation
import framework.FrameworkAdapter
import lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OperationHolderTest {
	private val context = RuntimeEnvironment.getApplication()
	private val calls = mutableListOf<String>()

	/**
	 * The runtime type of state picks the constructor overload; only the integer holder records
	 * attach and detach calls.
	 */
	private fun holder(state: Any) = when (state) {
		is Operation -> object : OperationHolder(state) {
			override fun onAttached() {}
			override fun onDetached() {}
		}
		is FragmentRecord -> object : OperationHolder(state) {
			override fun onAttached() {}
			override fun onDetached() {}
		}
		else -> object : OperationHolder(state as Int) {
			override fun onAttached() { calls += "attached" }
			override fun onDetached() { calls += "detached" }
		}
	}

	private fun fragmentWithView(visibility: Int): Fragment {
		val shown = View(context).apply { this.visibility = visibility }
		// Overriding getView gives the holder a view with the chosen visibility without attaching
		// the fragment.
		return object : Fragment() {
			override fun getView() = shown
		}
	}

	@Test
	fun isVisibleChangedComparesGoneWithTheFinalState() {
		assertFalse(holder(Operation(fragmentWithView(View.GONE), 0)).isVisibleChanged())
		assertTrue(holder(Operation(fragmentWithView(View.INVISIBLE), 0)).isVisibleChanged())
		// A plain Fragment() has no view, so these two cases test the null-view path against final
		// states 2 and 0.
		assertFalse(holder(Operation(Fragment(), 2)).isVisibleChanged())
		assertTrue(holder(Operation(Fragment(), 0)).isVisibleChanged())
	}

	@Test
	fun setItemActiveTellsTheFirstAttachAndTheLastDetach() {
		// Attach fires only when the active set goes from empty to non-empty and detach only when
		// it empties; repeating true or false for an item changes nothing.
		val holder = holder(3)
		holder.setItemActive("a", true)
		holder.setItemActive("a", true)
		holder.setItemActive("b", true)
		holder.setItemActive("a", false)
		holder.setItemActive("a", false)
		holder.setItemActive("b", false)
		assertEquals(listOf("attached", "detached"), calls)
	}

	@Test
	fun fragmentRecordPartsAndResetLayout() {
		val handler = MainThreadHandler()
		val lifecycleOwner = object : LifecycleOwner {}
		val manager = FragmentStateManager()
		val holder = holder(FragmentRecord(context, lifecycleOwner, object : FrameworkAdapter {}, manager, null, null, handler))
		assertSame(context, holder.getContext())
		assertSame(lifecycleOwner, holder.getSavedState())
		assertSame(manager, holder.getFragmentStateManager())
		assertSame(handler, holder.getMainThreadHandler())
		// Host and footer were passed as null, so their getters must throw IllegalStateException
		// instead of returning null.
		assertTrue(runCatching { holder.getFragmentHost() }.exceptionOrNull() is IllegalStateException)
		assertTrue(runCatching { holder.getFooter() }.exceptionOrNull() is IllegalStateException)

		var ran = false
		handler.post { ran = true }
		// resetLayout must drop the posted runnable before the looper is idled, so it never runs.
		holder.resetLayout()
		shadowOf(Looper.getMainLooper()).idle()
		assertFalse(ran)
	}
}
