/*
 * Checks the handler's helpers directly, without the channel, by filling its loosely typed fields
 * context, resources, store and state with whatever each helper expects. The same field plays a
 * different part per helper: plain text, a list, a mutex, a snapshot source, a deferred or a
 * marker object. Each test therefore builds a fresh handler and sets fields for that one helper,
 * then checks effects through Android spans, Robolectric shadows and coroutine primitives.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

// 핸들러의 공개 도우미 호출.
@RunWith(RobolectricTestRunner::class)
class DeviceControlHandlerTest {
    /**
     * Robolectric's application, fetched lazily so it is read only once the runner has set up the
     * test.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() }

    @Test
    fun spannableString() {
        val handler = DeviceControlHandler()
        // With no context text the builder answers null rather than an empty string.
        assertNull(handler.buildSpannableString())
        handler.context = "Call 123 now"
        // In the 12-character text, range 5..8 is "123" and 0..4 is "Call".
        handler.resources = listOf(TextAttribute(5, 8, TextAttribute.Type.SPELL_OUT), LocaleTextAttribute(0, 4, "ko-KR"))
        handler.store = "https://example.org"
        handler.state = "en-US"
        val text = handler.buildSpannableString()!!
        val tts = text.getSpans(0, text.length, TtsSpan::class.java).single()
        // A spell-out attribute becomes a verbatim TtsSpan over exactly its own range.
        assertEquals(TtsSpan.TYPE_VERBATIM, tts.type)
        assertEquals(5 to 8, text.getSpanStart(tts) to text.getSpanEnd(tts))
        val locales = text.getSpans(0, text.length, LocaleSpan::class.java).associate { it.locale to (text.getSpanStart(it) to text.getSpanEnd(it)) }
        // Locale spans are compared as Locale objects, so "ko-KR" and "en-US" must turn into
        // Locale.KOREA and Locale.US; the state tag spans the whole text, 0 to 12.
        assertEquals(mapOf(Locale.KOREA to (0 to 4), Locale.US to (0 to 12)), locales)
        val url = text.getSpans(0, text.length, URLSpan::class.java).single()
        // A string in store becomes a URL span over the whole text as well.
        assertEquals("https://example.org" to (0 to 12), url.url to (text.getSpanStart(url) to text.getSpanEnd(url)))
    }

    @Test
    fun mapViews() {
        val handler = DeviceControlHandler(ArrayMapBase("a" to 1, "b" to 2, "c" to 3))
        // entryAt takes an entry index and 0 for the key or 1 for the value.
        assertEquals("b" to 2, handler.entryAt(1, 0) to handler.entryAt(1, 1))
        // After removing entry 0 the later entries shift down, so "b", formerly index 1, is now
        // index 0.
        handler.removeEntryAt(0)
        assertEquals(listOf("b", 2, "c", 3), listOf(handler.entryAt(0, 0), handler.entryAt(0, 1), handler.entryAt(1, 0), handler.entryAt(1, 1)))
        // A one-slot array cannot hold two keys, so the result is an array of exactly two.
        assertArrayEquals(arrayOf("b", "c"), handler.copyToArray(0, arrayOfNulls(1)))
        // A larger array is filled from the front, the slot after the last value becomes null and
        // later slots keep "x", as Collection.toArray(T[]) does.
        assertArrayEquals(arrayOf<Any?>(2, 3, null, "x"), handler.copyToArray(1, arrayOf("x", "x", "x", "x")))
        assertTrue(DeviceControlHandler.setEquals(setOf(1, 2), setOf(2, 1)))
        // A list never counts as equal to a set, even with the same elements.
        assertFalse(DeviceControlHandler.setEquals(setOf(1, 2), listOf(1, 2)))
        // Different sizes are unequal even when one set contains the other.
        assertFalse(DeviceControlHandler.setEquals(setOf(1, 2), setOf(1, 2, 3)))
    }

    @Test
    fun refreshLoadsUnderRunnerLockWhenItemsPending() = runBlocking {
        val published = mutableListOf<Any?>()
        // lateinit lets the reader lambda refer to the source it is being passed to.
        lateinit var source: SnapshotSource
        // The reader reports the flag it got and whether the source's own mutex is held during the
        // read, telling a locked load from an unlocked one.
        source = SnapshotSource({ published.add(it) }) { locked -> "locked=$locked held=${source.runner().isLocked}" }
        val handler = DeviceControlHandler()
        handler.store = source
        // A non-empty resources list counts as pending items, which makes refresh hold the runner
        // mutex and ask for a locked load.
        handler.resources = listOf("pending")
        handler.refresh()
        handler.resources = emptyList<Any>()
        handler.refresh()
        // Each refresh publishes exactly one snapshot, and the mutex is free again by the second,
        // unlocked one.
        assertEquals(listOf("locked=true held=true", "locked=false held=false"), published)
    }

    @Test
    fun refreshIfPendingRunsOnceUnderContextLock() = runBlocking {
        val published = mutableListOf<Any?>()
        val lock = Mutex()
        val handler = DeviceControlHandler()
        handler.store = SnapshotSource({ published.add(it) }) { "held=${lock.isLocked}" }
        // Here context is a mutex and state a CompletableDeferred; refreshIfPending loads while
        // holding the mutex and completes the deferred.
        handler.context = lock
        val signal = CompletableDeferred<Unit>()
        handler.state = signal
        handler.refreshIfPending()
        // Calling again must not publish a second snapshot.
        handler.refreshIfPending()
        assertEquals(listOf("held=true"), published)
        assertTrue(signal.isCompleted)
        // Mutex is not reentrant, so if it stayed locked any later lock call would suspend
        // forever.
        assertFalse(lock.isLocked)
    }

    @Test
    fun libraryFile() {
        val handler = DeviceControlHandler()
        // Any FlutterLibrarySource in state is enough; the expected file is libflutter.so inside
        // the private directory that getDir("lib") creates if needed.
        handler.state = object : FlutterLibrarySource {}
        val file = handler.getLibraryFile(app)
        assertEquals(File(app.getDir("lib", Context.MODE_PRIVATE), "libflutter.so"), file)
    }

    @Test
    fun logMessageOnlyWithBridge() {
        val handler = DeviceControlHandler()
        // Without a NativeBridge in resources the message is dropped and nothing reaches the
        // "flutter" log tag.
        handler.logMessage("dropped %d", 1)
        assertEquals(0, ShadowLog.getLogsForTag("flutter").size)
        handler.resources = object : NativeBridge {}
        val saved = Locale.getDefault()
        // Under a German default locale %.1f prints 1,5, so expecting 1.5 checks that formatting
        // ignores the default locale; finally restores it for later tests.
        Locale.setDefault(Locale.GERMANY)
        try { handler.logMessage("%s took %.1f s", "load", 1.5) } finally { Locale.setDefault(saved) }
        assertEquals(listOf("load took 1.5 s"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }

    @Test
    fun startIntentSafely() {
        val handler = DeviceControlHandler()
        handler.context = app
        // An application context can only start an activity in a new task, so the started intent
        // must carry FLAG_ACTIVITY_NEW_TASK.
        handler.startIntentSafely(Intent("unnamed.TEST"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("unnamed.TEST", started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        handler.context = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) = throw ActivityNotFoundException()
        }
        // ActivityNotFoundException must be swallowed: the test passes only if this call returns
        // normally.
        handler.startIntentSafely(Intent("unnamed.TEST"))
    }
}
