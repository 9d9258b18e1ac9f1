/*
 * Gathers small helpers behind one class whose integer type picks the branch taken by get and
 * createConfigValue, while the companion holds stateless functions. The companion builds a base64
 * fingerprint payload, a XOR-then-base64 encoding, host-scoped cookies built from session data and
 * stored values, merged string maps and parsed API responses. buildCookies calls createCookie for
 * each name and value pair it finds. deleteSurroundingText removes text around a collapsed cursor
 * only when the range touches a clickable span, and widens the range to take in whole spans.
 */
package app.tracking

import android.os.Build
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.inputmethod.InputConnection
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import api.ApiResponse
import api.CookieNameType
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import com.google.android.gms.internal.measurement.zznu
import com.google.android.gms.internal.measurement.zzog
import com.google.android.gms.internal.measurement.zzoh
import com.google.android.gms.internal.measurement.zzpl
import com.google.android.gms.internal.measurement.zzpq
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import device.DeviceInfo
import encoding.EncodingConstants
import factory.Factory
import java.net.HttpCookie
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import plugin.CharBufferMath
import plugin.ResultSink
import provider.ValueProvider
import session.Session
import persistence.SessionStorage
import summary.SummaryProvider
import supplier.ResultSupplier
import text.PlaceholderSpan
import url.UrlConstants
import util.Defaults

/**
 * The type passed in is read only by get and createConfigValue; the other overrides answer the
 * same way for every instance.
 */
class AppHelper(val type: Int) : StackTraceFilter, SuccessContinuation<Void, Boolean>, MethodCallHandler, SummaryProvider, ValueProvider, ResultSupplier {
	// Collapses repeated runs of frames, copying a run again only while it has repeated fewer than 10 times.
	override fun removeRepeatedFrames(elements: Array<StackTraceElement>): Array<StackTraceElement> {
		// Holds the latest index recorded for each frame, so a repeat is found when the same frame
		// comes back and the gap since then repeats exactly.
		val map = HashMap<StackTraceElement, Int>()
		// Starts as a full copy so it can hold every frame; only the first index entries count.
		val filtered = Array<StackTraceElement>(elements.size) { elements[it] }
		var index = 0
		var repeats = 1
		var i = 0
		while (i < elements.size) {
			val element = elements[i]
			val prev = map[element]
			// The candidate run spans from the earlier occurrence up to i, and the bound check
			// keeps every read of elements[i + j] inside the array.
			if (prev != null && i + (i - prev) <= elements.size) {
				var repeated = true
				for (j in 0 until (i - prev)) {
					if (elements[prev + j] != elements[i + j]) {
						repeated = false
						break
					}
				}
				if (repeated) {
					val copy = i - prev
					// repeats counts occurrences of the current run including the first, so at
					// most 10 survive: for A B repeated 12 times, the first A B is written by the
					// normal path and 9 more copies are added, leaving 20 frames.
					if (repeats < 10) {
						System.arraycopy(elements, i, filtered, index, copy)
						index += copy
						repeats++
					}
					map[element] = i
					// Skips the whole run whether or not it was copied.
					i += copy
					continue
				}
			}
			filtered[index++] = elements[i]
			// Any frame that does not continue a run resets the count, so a later repeated run
			// gets its own 10.
			repeats = 1
			map[element] = i++
		}
		// Returns the original array when nothing was dropped.
		return filtered.copyOfRange(0, index).takeIf { index < elements.size } ?: elements
	}

	override fun getSummary(preference: Preference): CharSequence? {
		// The cast throws ClassCastException for any other preference type; empty or null text
		// shows the string resource instead.
		preference as EditTextPreference
		return if (TextUtils.isEmpty(preference.text)) preference.context.getString(R.string.intent_action_nfc) else preference.text
	}

	/**
	 * Type 16 returns the shared default value; every other type creates a new Factory(1) on each
	 * call.
	 */
	override fun get(): Any = when(this.type) {
		16 -> Defaults.defaultValue
		else -> Factory(1)
	}

	fun isCustomSpan(charSequence: CharSequence): Boolean =
		charSequence is PlaceholderSpan

	/**
	 * Answers every call with a null success, whatever the method; the result must be a ResultSink
	 * or the cast throws.
	 */
	override fun onMethodCall(methodCall: MethodCall, methodResult: MethodResult) {
		(methodResult as ResultSink).success(null)
	}

	/**
	 * Ignores the previous task's result and completes at once with true.
	 */
	override fun then(obj: Void?): Task<Boolean> {
		return Tasks.forResult(true)
	}

	/**
	 * Types 0 to 6 each pick their own source, with type 1 converted to Int; any other type falls
	 * through to the last one.
	 */
	override fun createConfigValue(): Any = when(this.type) {
		0 -> zznu.zzbd()
		1 -> zznu.zzah().toInt()
		2 -> zznu.zzbn()
		3 -> zzoh.zzc()
		4 -> zzpq.zzb()
		5 -> zzog.zzb()
		6 -> zzpl.zzg()
		else -> zzpl.zzd()
	}

	companion object {
		var instance: AppHelper? = null
		/**
		 * Produces base64 of a JSON object holding only the device fingerprint; putOpt leaves the
		 * key out when the fingerprint is null, giving {}. Any exception yields an empty string.
		 */
		fun encodeFingerprintJson(session: Session, deviceInfo: DeviceInfo): String {
			return try {
				val obj = JSONObject()
				obj.putOpt("mobile_device_fp", deviceInfo.fingerprint)
				// java.util.Base64 exists only from API 26; older devices use the Android encoder
				// with NO_WRAP, so neither path inserts line breaks and both pad with =.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					Base64.getEncoder().encodeToString(obj.toString().toByteArray(Charsets.UTF_8))
				else String(android.util.Base64.encode(
					obj.toString().toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP
				), Charsets.UTF_8)
			}catch(e: Exception) {
				""
			}
		}

		// XORs the text with the repeated key, then encodes the result in base64 with padding.
		fun xorBase64Encode(str: String, xor: String): String {
			val bytes = str.toByteArray(Charsets.UTF_8)
			val xorBytes = xor.toByteArray(Charsets.UTF_8)
			// The key repeats by index modulo its length: with a 2-byte key, input byte 5 is XORed
			// with key byte 1.
			val result = ByteArray(bytes.size) {
				(bytes[it].toInt() xor xorBytes[it % xorBytes.size].toInt()).toByte()
			}
			val encoding = EncodingConstants.value
			val length = result.size
			// CharBufferMath sizes the array; only the first outputPosition characters are
			// returned, so any extra capacity is dropped.
			val array = CharArray(CharBufferMath.encodedLength(length, 8, 6, 3))
			var inputPosition = 0
			var outputPosition = 0
			while (inputPosition + 3 <= length) {
				// Three bytes form a 24-bit group read as four 6-bit indices into the alphabet,
				// highest first: bytes 0x4D 0x61 0x6E give 0x4D616E and indices 19, 22, 5, 46.
				val bits = ((result[inputPosition].toInt() and 0xFF) shl 16) or
						((result[inputPosition + 1].toInt() and 0xFF) shl 8) or
						(result[inputPosition + 2].toInt() and 0xFF)
				var shift = 3
				while (shift > -1) {
					array[outputPosition++] = encoding[(bits shr (shift * 6)) and 0x3F]
					shift--
				}
				inputPosition += 3
			}
			val remaining = length - inputPosition
			if (remaining != 0) {
				val bits = if (remaining == 1) (result[inputPosition].toInt() and 0xFF) shl 16
				else {
					((result[inputPosition].toInt() and 0xFF) shl 16) or
							((result[inputPosition + 1].toInt() and 0xFF) shl 8)
				}
				// One leftover byte gives padded 2, so two characters (shifts 3 and 2) and two =
				// follow; two leftover bytes give padded 1, three characters and one =.
				val padded = (3 - remaining) * 8 / 6
				if (padded <= 3) {
					var shift = 3
					while (true) {
						array[outputPosition++] = encoding[(bits shr (shift * 6)) and 0x3F]
						if (shift == padded) break
						shift--
					}
				}
				var i = 0
				while (i < padded) {
					array[outputPosition++] = '='
					i++
				}
			}
			return array.concatToString(0, outputPosition)
		}

		fun createCookie(url: String, name: String, value: String): HttpCookie {
			// URL throws MalformedURLException for an address it cannot parse. The domain is the
			// host with the joined first two parts replaced by the second part alone, so the first
			// part is removed only where it comes right before the second.
			val host = URL(url).host
			val domain = host.replace(
					UrlConstants.getPart(1) + UrlConstants.getPart(2), UrlConstants.getPart(2))
			return HttpCookie(name, value).apply {
				// Version 0 produces an old-style cookie, and path / makes it apply to every path
				// on the domain.
				version = 0
				path = "/"
				setDomain(domain)
			}
		}

		fun joinValuesByKey(firstMap: HashMap<String, String>, secondMap: HashMap<String, String>): LinkedHashMap<String, String> {
			// Set addition keeps the first map's key order and appends the keys found only in the
			// second.
			val keys = firstMap.keys + secondMap.keys
			val newMap = LinkedHashMap<String, String>()
			val iterator = keys.iterator()
			while(iterator.hasNext()) {
				val key = iterator.next()
				// setOf drops a value that is equal in both maps and filterNotNull drops a missing
				// one: a=1 in both gives 1, while a=1 and a=3 give 1, 3.
				val values = setOf(firstMap[key], secondMap[key]).filterNotNull().joinToString()
				newMap[key] = values
			}
			return newMap
		}

		fun parseResponse(response: String): ApiResponse? {
			return try {
				val json = JSONObject(response)
				// An object whose result is null makes parseResponse itself return null, as do
				// invalid JSON and any exception from ApiResponse.
				ApiResponse(json).also {
					if (it.result == null) return null
				}
			}catch(e: Exception) {
				null
			}
		}

		/**
		 * Collects cookies for each type from CookieNameType.types(4), pairing names and values by
		 * position.
		 */
		fun buildCookies(url: String, session: Session, deviceInfo: DeviceInfo): ArrayList<HttpCookie> {
			val cook = ArrayList<HttpCookie>()
			CookieNameType.types(4).forEach { cookieType ->
				val cookies = session.sessionData?.cookies
				val namesList: ArrayList<String> = when(CookieNameType.index(cookieType)) {
					0 -> arrayListOf("_pxvid")
					// Index 1 takes the session's cookie names and reuses the list when map
					// already gave an ArrayList; a missing session or cookie list gives an empty
					// list.
					1 -> cookies?.map { cookie -> cookie.name }?.let {
						if (it is ArrayList) it
						else {
							ArrayList(it)
						}
					} ?: arrayListOf()
					2 -> arrayListOf("")
					3 -> arrayListOf("")
					else -> {
						// An index outside 0 to 3 throws, ending the whole build.
						throw NoWhenBranchMatchedException()
					}
				}
				val valuesList: ArrayList<String> = when(CookieNameType.index(cookieType)) {
					0 -> {
						// Index 0 gets a value only when storage holds a non-empty one; otherwise
						// its value list is empty.
						SessionStorage.instance.get(2, session.appId).let {
							if (!it.isNullOrEmpty()) arrayListOf(it) else arrayListOf()
						}
					}
					1 -> cookies?.map { cookie -> cookie.value }?.let {
						if (it is ArrayList) it
						else {
							ArrayList(it)
						}
					} ?: arrayListOf()
					2 -> arrayListOf("1")
					3 -> arrayListOf("")
					else -> {
						throw NoWhenBranchMatchedException()
					}
				}
				// Unequal list sizes add nothing for this type, which is how an empty stored value
				// or missing session cookies drop out.
				if (namesList.size == valuesList.size) {
					for (i in namesList.indices) {
						cook.add(createCookie(url, namesList[i], valuesList[i]))
					}
				}
			}
			return cook
		}

		/**
		 * Deletes only when both objects are present, both counts are non-negative and the
		 * selection is a collapsed cursor. Otherwise, or when no clickable span meets the range,
		 * it returns false without editing.
		 */
		fun deleteSurroundingText(connection: InputConnection?, inputText: Editable?, before: Int, after: Int, isAdjustCursor: Boolean): Boolean {
			var start: Int
			var end: Int
			if (inputText != null && connection != null && before >= 0 && after >= 0) {
				start = Selection.getSelectionStart(inputText)
				end = Selection.getSelectionEnd(inputText)
				if (start != -1 && end != -1 && start == end) {
					// With isAdjustCursor the counts are code points and a broken surrogate pair
					// fails the call; without it they are chars clamped to the text bounds.
					if (isAdjustCursor) {
						// Move back by code points; an unpaired surrogate gives -1.
						var countBefore: Int = Math.max(before, 0)
						val textLengthBefore: Int = inputText.length
						if (start >= 0 && textLengthBefore >= start && countBefore >= 0) {
							// Set after a low surrogate, so the next char back must be its high
							// surrogate.
							var nextSurrogate = false
							while (true) {
								if (countBefore == 0) {
									break
								}
								start--
								if (start < 0) {
									// Running off the start stops at 0, unless a pair was only
									// half read.
									start = if (nextSurrogate) -1 else 0
									break
								}
								val current = inputText[start]
								if (nextSurrogate) {
									if (!Character.isHighSurrogate(current)) {
										start = -1
										break
									}
									countBefore--
									nextSurrogate = false
									continue
								}
								if (!Character.isSurrogate(current)) {
									countBefore--
									continue
								}
								if (Character.isHighSurrogate(current)) {
									start = -1
									break
								}
								nextSurrogate = true
							}
						} else {
							start = -1
						}
						// Move forward by code points; an unpaired surrogate gives -1.
						var countAfter: Int = Math.max(after, 0)
						val textLength: Int = inputText.length
						if (end >= 0 && textLength >= end && countAfter >= 0) {
							// Set after a high surrogate, so the next char forward must be its low
							// surrogate.
							var nextSurrogate = false
							while (true) {
								if (countAfter == 0) {
									break
								}
								if (end >= textLength) {
									end = if (nextSurrogate) -1 else textLength
									break
								}
								val current = inputText[end]
								if (nextSurrogate) {
									if (!Character.isLowSurrogate(current)) {
										end = -1
										break
									}
									countAfter--
									end++
									nextSurrogate = false
									continue
								}
								if (!Character.isSurrogate(current)) {
									countAfter--
									end++
									continue
								}
								if (Character.isLowSurrogate(current)) {
									end = -1
									break
								}
								end++
								nextSurrogate = true
							}
						} else {
							end = -1
						}

						if (start == -1 || end == -1)
							return false
					}
					else {
						// For example, cursor 5 with before 2 and after 10 in 8 chars gives the
						// range 3 to 8.
						start = Math.max(start - before, 0)
						end = Math.min(end + after, inputText.length)
					}

					// Every clickable span touching the range widens it to cover that span whole:
					// cursor 5 with before 1 gives 4 to 5, and a span over 2 to 6 makes it 2 to 6,
					// deleting four chars.
					val links = inputText.getSpans(start, end, ClickableSpan::class.java)
					if (links != null) {
						if (links.isNotEmpty()) {
							for (link in links) {
								val linkStart = inputText.getSpanStart(link)
								val linkEnd = inputText.getSpanEnd(link)
								start = Math.min(linkStart, start)
								end = Math.max(linkEnd, end)
							}
							start = Math.max(start, 0)
							end = Math.min(end, inputText.length)
							// The batch edit groups the deletion so the connection sees it as one
							// change.
							connection.beginBatchEdit()
							inputText.delete(start, end)
							connection.endBatchEdit()
							return true
						}
					}
				}
			}
			return false
		}
	}
}
