/*
 * Exercises every channel method end to end through the handler a Robolectric-built MainActivity
 * owns, reading answers through a synchronous MethodResult. Effects are checked on Robolectric
 * shadows: started intents, app-op modes, recorded usage events, overlay permission and views
 * added to the window manager. Tests that depend on the local time of day move the default time
 * zone so the current instant falls near noon.
 */
package unnamed

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.SimpleTimeZone
import java.util.TimeZone

// 채널 작업: 앱이 잇는 그대로 MainActivity 의 핸들러를 거친다.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Lazy per test instance, and JUnit 4 creates a new instance for each test method, so every
     * test gets its own activity and handler.
     */
    private val handler by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().deviceControl }
    /**
     * Only views added with the application-overlay window type count; the lock screen is expected
     * to be the only such view.
     */
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // The sentinel stays if the handler never answers, so a missing reply shows as "no answer"
        // rather than null; only replies given before onMethodCall returns are seen.
        var answer: Any? = "no answer"
        // With no pairs the argument map is empty, not null.
        handler.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodResult {
            override fun success(value: Any?) { answer = value }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    // 기본 시간대를 바꿔 지금 이 순간을 현지 정오 무렵으로 둔다.
    private fun atNoon(block: () -> Unit) {
        val saved = TimeZone.getDefault()
        // The offset is noon minus the time of day in UTC: at 01:00 UTC, 43,200,000 minus
        // 3,600,000 gives +11 hours, making local time 12:00; the offset always stays within
        // twelve hours either way, and the zone has no daylight saving.
        TimeZone.setDefault(SimpleTimeZone((43_200_000 - System.currentTimeMillis() % 86_400_000).toInt(), "noon"))
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    /**
     * Child 1 of the overlay layout holds the detail text; child 2 is the password field and child
     * 3 the emergency button.
     */
    private fun detailText() = ((overlays.single() as LinearLayout).getChildAt(1) as TextView).text.toString()

    @Test
    fun overlayPermission() {
        // The request answers null and opens the overlay-permission settings for this app's own
        // package in a new task.
        assertEquals(null, call("requestOverlayPermission"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:unnamed.app", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Opening settings grants nothing; permission stays off until the shadow turns it on.
        assertEquals(false, call("hasOverlayPermission"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("hasOverlayPermission"))
    }

    @Test
    fun usageAccess() {
        assertEquals(null, call("requestUsageAccess"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Access follows the GET_USAGE_STATS app-op for this uid and package: MODE_IGNORED reads
        // as false, MODE_ALLOWED as true.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("hasUsageAccess"))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("hasUsageAccess"))
    }

    @Test
    fun foregroundAppIsNewestOfLastMinute() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // An event 90 seconds old lies outside the one-minute window, so with only that event the
        // answer is null.
        usage.addEvent("old.app", now - 90_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertEquals(null, call("foregroundApp"))
        usage.addEvent("first.app", now - 30_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("second.app", now - 20_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // A newer background event does not win; the answer is the newest move to foreground,
        // second.app at minus 20 seconds.
        usage.addEvent("first.app", now - 10_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        assertEquals("second.app", call("foregroundApp"))
    }

    @Test
    fun usedTodaySumsForegroundTime() = atNoon {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // 50,000,000 ms is about 13.9 hours, so at local noon this event falls on the previous day
        // and is not counted.
        usage.addEvent("yesterday.app", now - 50_000_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("a.app", now - 100_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("a.app", now - 90_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        usage.addEvent("b.app", now - 40_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // A foreground period also ends when another app comes to the foreground, which is how b
        // counts until c starts.
        usage.addEvent("c.app", now - 10_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // a 10초 + b 30초 + 아직 열린 c 10초. 화면이 꺼져 있던 50초는 빠진다.
        assertEquals(50, call("usedTodaySeconds"))
    }

    @Test
    fun lockOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("unlocked", call("lockState"))
        // A second startLock while already locked keeps the first allowance: 1200 seconds shows as
        // 20 minutes, not the 10 that 600 would give.
        call("startLock", "daily_allow_sec" to 1200)
        call("startLock", "daily_allow_sec" to 600)
        assertEquals("locked", call("lockState"))
        assertTrue(detailText().contains("20분"))
        call("stopLock")
        assertEquals("unlocked", call("lockState"))
        // stopLock must also remove the overlay view from the window manager.
        assertEquals(0, overlays.size)
    }

    @Test
    fun startLockWithoutOverlayPermissionStaysUnlocked() {
        // Without overlay permission startLock still answers null but neither locks nor adds a
        // view.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(null, call("startLock", "daily_allow_sec" to 1200))
        assertEquals("unlocked", call("lockState"))
        assertEquals(0, overlays.size)
    }

    @Test
    fun emergencyButtonNeedsOfflinePasswordThenUnlocks() {
        ShadowSettings.setCanDrawOverlays(true)
        call("configureOfflinePassword", "password" to "secret1")
        // startLock with no allowance argument.
        call("startLock")
        val overlay = overlays.single() as LinearLayout
        // Clicking with an empty password field leaves the lock on and queues no unlock.
        val button = overlay.getChildAt(3) as Button
        button.performClick()
        assertEquals("locked", call("lockState"))
        assertEquals(emptyList<Any>(), call("pendingOfflineUnlocks"))
        (overlay.getChildAt(2) as EditText).setText("secret1")
        // With the configured password typed in, the click unlocks, removes the overlay and queues
        // a 3600-second offline unlock for pendingOfflineUnlocks to hand back.
        button.performClick()
        assertEquals("unlocked", call("lockState"))
        assertEquals(0, overlays.size)
        val unlock = (call("pendingOfflineUnlocks") as List<*>).single() as Map<*, *>
        assertEquals(3600, unlock["duration_sec"])
    }

    @Test
    fun appliedPolicyIsStartLockDefault() {
        ShadowSettings.setCanDrawOverlays(true)
        // Without an argument the shown allowance is 30 minutes.
        call("startLock")
        assertTrue(detailText().contains("30분"))
        call("stopLock")
        // applyPolicy answers null, and its daily_allow_sec becomes what the next argument-less
        // startLock shows.
        assertEquals(null, call("applyPolicy", "daily_allow_sec" to 1200))
        call("startLock")
        assertTrue(detailText().contains("20분"))
    }

    @Test
    fun curfewWindows() = atNoon {
        // Times are HH:mm in local time; a window whose end is earlier than its start wraps past
        // midnight.
        fun curfew(start: String?, end: String?) = call("isCurfewNow", "curfew_start" to start, "curfew_end" to end)
        assertEquals(true, curfew("11:00", "13:00"))
        assertEquals(false, curfew("13:00", "14:00"))
        // 22:00 to 13:00 wraps over midnight and still covers noon; 22:00 to 06:00 does not.
        assertEquals(true, curfew("22:00", "13:00"))
        assertEquals(false, curfew("22:00", "06:00"))
        // An impossible hour such as 25:00, or a missing bound, gives false rather than an error.
        assertEquals(false, curfew("11:00", "25:00"))
        assertEquals(false, curfew(null, "13:00"))
    }

    @Test
    fun offlinePassword() {
        fun verify(password: String) = call("verifyOfflinePassword", "password" to password) as Map<*, *>
        // Before any password is set, verify answers a map carrying the not-set message.
        assertEquals("오프라인 비밀번호가 설정되지 않았어요", verify("secret1")["message"])
        // Configuring answers a Boolean: "12345" is refused and "secret1" accepted.
        assertEquals(false, call("configureOfflinePassword", "password" to "12345"))
        assertEquals(true, call("configureOfflinePassword", "password" to "secret1"))
        // One wrong try leaves 4 attempts.
        assertEquals(4, verify("wrong")["attempts_left"])
        val granted = verify("secret1")
        assertEquals(true, granted["granted"])
        assertEquals(3600, granted["duration_sec"])
        repeat(4) { verify("wrong") }
        // Further wrong tries bring attempts_left to 0, after which even the right password is
        // refused with the too-many-attempts message.
        assertEquals(0, verify("wrong")["attempts_left"])
        val refused = verify("secret1")
        assertEquals(false, refused["granted"])
        assertEquals("입력 횟수를 넘었어요. 잠시 뒤 다시 시도해 주세요", refused["message"])
    }

    @Test
    fun offlineUnlocksAreHandedOnAndCleared() {
        assertEquals(emptyList<Any>(), call("pendingOfflineUnlocks"))
        call("configureOfflinePassword", "password" to "secret1")
        call("verifyOfflinePassword", "password" to "secret1")
        // Each successful verify queues one unlock with its duration and time.
        val unlock = (call("pendingOfflineUnlocks") as List<*>).single() as Map<*, *>
        assertEquals(3600, unlock["duration_sec"])
        // unlocked_at is a Long of epoch milliseconds from the verify, here under a minute old.
        assertTrue(System.currentTimeMillis() - (unlock["unlocked_at"] as Long) < 60_000)
        assertEquals(null, call("clearOfflineUnlocks"))
        assertEquals(emptyList<Any>(), call("pendingOfflineUnlocks"))
    }

    @Test
    fun usageSamplesAndUnknownMethod() {
        // With nothing recorded the sample list is empty, and clearing an empty list still answers
        // null.
        assertEquals(emptyList<Any>(), call("pendingUsageSamples"))
        assertEquals(null, call("clearUsageSamples"))
        // A method name the handler does not know is answered through notImplemented, not success.
        assertEquals("notImplemented", call("noSuchMethod"))
    }
}
