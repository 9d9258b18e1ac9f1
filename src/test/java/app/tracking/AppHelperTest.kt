/*
 * Checks AppHelper's helpers under Robolectric, one behaviour per test: stack-frame trimming,
 * preference summaries, typed values and config flags read from system properties, span and
 * method-call handling, fingerprint and xor encodings, cookie domains, header joining, response
 * parsing and link-aware deletion. Each test builds a fresh AppHelper with the type number it
 * needs.
 */
package app.tracking

import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.BaseInputConnection
import androidx.preference.EditTextPreference
import channel.MethodCall
import device.DeviceInfo
import factory.Factory
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.ResultSink
import session.Session
import text.PlaceholderSpan
import util.Defaults

@RunWith(RobolectricTestRunner::class)
class AppHelperTest {
	private val context = RuntimeEnvironment.getApplication()

	/**
	 * All frames share class, file and line, so two frames are equal exactly when their method
	 * names match.
	 */
	private fun frames(vararg names: String) = names.map { StackTraceElement("C", it, "C.kt", 1) }

	@Test
	fun removeRepeatedFramesCutsRunsRepeatedMoreThanTenTimes() {
		val run = frames("a", "b")
		// Fifteen repeats of the two-frame run a, b must shrink to ten, keeping x before and y
		// after.
		val long = frames("x") + List(15) { run }.flatten() + frames("y")
		val expected = frames("x") + List(10) { run }.flatten() + frames("y")
		assertArrayEquals(expected.toTypedArray(), AppHelper(0).removeRepeatedFrames(long.toTypedArray()))
		val short = (frames("x") + List(5) { run }.flatten()).toTypedArray()
		assertArrayEquals(short, AppHelper(0).removeRepeatedFrames(short))
	}

	@Test
	fun getSummaryShowsTheTextOrTheStringResource() {
		assertEquals("Not set", AppHelper(0).getSummary(EditTextPreference(context)))
		assertEquals("abc", AppHelper(0).getSummary(EditTextPreference(context).apply { text = "abc" }))
	}

	@Test
	fun getGivesTheDefaultForType16AndAFactoryOtherwise() {
		// assertSame requires the shared sentinel itself for type 16, not an equal object.
		assertSame(Defaults.defaultValue, AppHelper(16).get())
		assertTrue(AppHelper(1).get() is Factory)
	}

	@Test
	fun isCustomSpanRecognisesPlaceholders() {
		assertTrue(AppHelper(0).isCustomSpan(PlaceholderSpan()))
		assertFalse(AppHelper(0).isCustomSpan(SpannableStringBuilder()))
	}

	@Test
	fun onMethodCallAnswersSuccessNull() {
		// Seeded with a non-null marker, so the null assertion proves the callback ran with null.
		val results = mutableListOf<Any?>("none")
		AppHelper(0).onMethodCall(MethodCall("m", null), ResultSink { results[0] = it })
		assertNull(results[0])
	}

	@Test
	fun thenGivesACompletedTaskHoldingTrue() {
		val task = AppHelper(0).then(null)
		assertTrue(task.isComplete && task.result)
	}

	@Test
	fun createConfigValueReadsEachFlag() {
		val flags = listOf("zznu.zzbd", "zznu.zzbn", "zzoh.zzc", "zzpq.zzb", "zzog.zzb", "zzpl.zzg", "zzpl.zzd")
		// Setting each flag as a system property makes types 0 to 7 read true, except type 1,
		// which reads the integer 7.
		flags.forEach { System.setProperty(it, "true") }
		System.setProperty("zznu.zzah", "7")
		assertEquals(listOf(true, 7, true, true, true, true, true, true), (0..7).map { AppHelper(it).createConfigValue() })
		flags.forEach { System.clearProperty(it) }
		// With the properties cleared, type 7 reads false, which shows the earlier value came from
		// the property.
		assertEquals(false, AppHelper(7).createConfigValue())
	}

	@Test
	fun encodeFingerprintJsonEncodesTheFingerprint() {
		// The result must be Base64 of a JSON object whose mobile_device_fp key holds the
		// fingerprint.
		val encoded = AppHelper.encodeFingerprintJson(Session(), DeviceInfo(null, null, "m", "fp/1"))
		assertEquals("fp/1", JSONObject(String(Base64.getDecoder().decode(encoded))).getString("mobile_device_fp"))
	}

	@Test
	fun xorBase64EncodeIsBase64OfTheXoredBytes() {
		for (text in listOf("abc", "abcd", "abcde")) {
			// Each text byte is xored with the key byte at the same index mod 2; lengths 3, 4 and
			// 5 cover every Base64 padding case.
			val xored = text.toByteArray().mapIndexed { i, b -> (b.toInt() xor "k2".toByteArray()[i % 2].toInt()).toByte() }
			assertEquals(Base64.getEncoder().encodeToString(xored.toByteArray()), AppHelper.xorBase64Encode(text, "k2"))
		}
	}

	@Test
	fun createCookieDropsWwwFromTheDomain() {
		val cookie = AppHelper.createCookie("https://www.example.com/a", "n", "v")
		assertEquals(".example.com", cookie.domain)
		assertEquals("/", cookie.path)
		assertEquals(0, cookie.version)
		assertEquals("api.example.com", AppHelper.createCookie("https://api.example.com/a", "n", "v").domain)
	}

	@Test
	fun joinValuesByKeyJoinsBothMaps() {
		val joined = AppHelper.joinValuesByKey(hashMapOf("a" to "1", "b" to "2"), hashMapOf("a" to "3"))
		// Values of a shared key join with ", " in first-map then second-map order, and keys found
		// in only one map pass through.
		assertEquals(mapOf("a" to "1, 3", "b" to "2"), joined)
	}

	@Test
	fun parseResponseNeedsJsonWithAResult() {
		assertEquals("https://c.org", AppHelper.parseResponse("{\"result\":\"https://c.org\"}")!!.result)
		assertNull(AppHelper.parseResponse("not json"))
		assertNull(AppHelper.parseResponse("{\"other\":1}"))
	}

	@Test
	fun deleteSurroundingTextDeletesTouchedLinksWhole() {
		val connection = BaseInputConnection(View(context), true)
		val text = SpannableStringBuilder("see link now")
		text.setSpan(object : ClickableSpan() { override fun onClick(widget: View) {} }, 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		Selection.setSelection(text, 8)
		// Deleting one character before a cursor at the link's end removes the whole link text,
		// leaving two spaces.
		assertTrue(AppHelper.deleteSurroundingText(connection, text, 1, 0, false))
		assertEquals("see  now", text.toString())

		val plain = SpannableStringBuilder("a\uDC00b")
		Selection.setSelection(plain, 2)
		assertFalse(AppHelper.deleteSurroundingText(connection, plain, 1, 0, true))
		assertFalse(AppHelper.deleteSurroundingText(connection, plain, 0, 1, false))
	}
}
