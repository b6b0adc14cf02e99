/*
 * Connects a method-call dispatcher to Android device-control features. These are permission
 * prompts and checks, foreground-app and daily-usage queries through UsageStatsManager, a
 * full-screen overlay lock, curfew checks, and an offline password hashed with PBKDF2 and limited
 * by an attempt counter. The resources field holds the overlay view while the device is locked.
 * Policy, unlock and password data share one private shared-preferences file that several calls
 * read and write in turn. The same four untyped fields are reused by unrelated helpers for span
 * building, indexed map access, snapshot refresh and logging, each casting them to its own type,
 * so a caller must fill them to match the method it invokes.
 */
package unnamed

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.FlutterJNI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.Locale

class DeviceControlHandler() : MethodCallHandler {
    /**
     * Different methods cast this to a Context, to the text String in buildSpannableString or to
     * the Mutex in refreshIfPending, so it must hold the matching kind before the call.
     */
    @JvmField var context: Any? = null // Context
    /**
     * Read as a language-tag String, a FlutterLibrarySource or a CompletableDeferred signal,
     * depending on the method.
     */
    @JvmField var state: Any? = null
    /**
     * Read as a URL String, a SnapshotSource or the WindowManager that adds and removes the
     * overlay, depending on the method.
     */
    @JvmField var store: Any? = null // WindowManager
    /**
     * Read as a TextAttribute list, an ArrayMapBase, an item list, a NativeBridge or the overlay
     * LinearLayout; inside onMethodCall a non-null value means the lock overlay is on screen.
     */
    @JvmField var resources: Any? = null // LinearLayout?

    /**
     * Storing the map here is what lets entryAt, removeEntryAt and copyToArray work on it.
     */
    constructor(map: ArrayMapBase) : this() {
        this.resources = map
    }

    /**
     * Returns null when context holds no text. Per-range spans from the attribute list are set
     * first. A URL span and a locale span covering the whole text follow only when store and state
     * hold non-empty strings. Every span uses flags 0. Attribute ranges must lie inside the text,
     * because setSpan rejects ranges past its length.
     */
    fun buildSpannableString(): SpannableString? {
        val text = this.context as String? ?: return null
        val spannable = SpannableString(text)
        @Suppress("UNCHECKED_CAST")
        val attributes = this.resources as List<TextAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                when (attribute.type) {
                    // SPELL_OUT marks its range as verbatim for text-to-speech.
                    TextAttribute.Type.SPELL_OUT -> spannable.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(),
                        attribute.start,
                        attribute.end,
                        0
                    )
                    TextAttribute.Type.LOCALE -> {
                        // Only LOCALE entries are cast to LocaleTextAttribute to read their
                        // language tag.
                        val locale = Locale.forLanguageTag((attribute as LocaleTextAttribute).locale)
                        spannable.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    }
                }
            }
        }
        val url = this.store as String?
        if (url != null && url.isNotEmpty()) {
            spannable.setSpan(URLSpan(url), 0, text.length, 0)
        }
        val languageTag = this.state as String?
        if (languageTag != null && languageTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            spannable.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return spannable
    }

    // 인덱스 쌍 배열에서 (index * 2 + offset) 위치의 항목을 반환.
    fun entryAt(index: Int, offset: Int): Any? {
        // For example, index 3 with offset 1 reads slot 7, the value of the fourth pair, and
        // offset 0 would read slot 6, its key.
        return (this.resources as ArrayMapBase).keysAndValues[(index shl 1) + offset]
    }

    fun removeEntryAt(index: Int) {
        (this.resources as ArrayMapBase).removeAt(index)
    }

    /**
     * The runner's mutex is taken only when the resources list has items, in which case load gets
     * true; an empty or null list loads with false without locking. Either result is then
     * published to the snapshot stream.
     */
    suspend fun refresh() {
        val source = this.store as SnapshotSource
        val items = this.resources as List<*>?
        val snapshot = if (items != null && !items.isEmpty()) {
            source.runner().withLock { source.load(true) }
        } else {
            source.load(false)
        }
        source.snapshots.publish(snapshot)
    }

    fun getLibraryFile(context: Context): File {
        this.state as FlutterLibrarySource
        // mapLibraryName adds the platform prefix and suffix, so the file sits in the app's
        // private "lib" directory under the name the loader expects.
        val fileName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), fileName)
    }

    fun logMessage(format: String, vararg args: Any?) {
        // Locale.US keeps numbers in the formatted message in ASCII digits whatever the device
        // locale is.
        val message = String.format(Locale.US, format, *args)
        if ((this.resources as NativeBridge?) != null) {
            FlutterJNI.a(message)
        }
    }

    fun startIntentSafely(intent: Intent) {
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure, such as no settings screen for the intent, is swallowed, so the caller
        // still reports success.
        runCatching {
            (this.context as android.content.Context).startActivity(intent)
        }
    }

    /**
     * Every branch answers through result exactly once and synchronously, and the unlock button
     * below relies on that to read the verify outcome right after the call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val context = this.context as android.content.Context
        val wm = this.store as WindowManager
        when (call.method) {
            "requestOverlayPermission" -> {
                // The package: URI opens the overlay setting for this app rather than the general
                // list.
                startIntentSafely(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
                result.success(null)
            }
            "requestUsageAccess" -> {
                startIntentSafely(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                result.success(null)
            }
            "hasOverlayPermission" -> {
                result.success(Settings.canDrawOverlays(context))
            }
            "hasUsageAccess" -> {
                val appOps = context.getSystemService(android.content.Context.APP_OPS_SERVICE) as AppOpsManager
                // From Android Q the non-deprecated unsafeCheckOpNoThrow is used; older versions
                // fall back to checkOpNoThrow with the same arguments.
                val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    appOps.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(),
                        context.packageName
                    )
                } else {
                    @Suppress("DEPRECATION")
                    appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(),
                        context.packageName
                    )
                }
                // Only MODE_ALLOWED counts, so MODE_DEFAULT and MODE_IGNORED both report false.
                result.success(mode == AppOpsManager.MODE_ALLOWED)
            }
            "foregroundApp" -> {
                // 최근 60초 내 MOVE_TO_FOREGROUND 이벤트 중 가장 최신의 패키지를 반환.
                val usm = context.getSystemService(android.content.Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val now = System.currentTimeMillis()
                // The window covers only the last 60 seconds, so if no app moved to the foreground
                // in that time the answer is null.
                val events = usm.queryEvents(now - 60_000, now)
                val event = UsageEvents.Event()
                var latestPkg: String? = null
                // Events come back in time order, so the last match overwrites earlier ones and
                // the newest package wins.
                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    @Suppress("DEPRECATION")
                    if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        latestPkg = event.packageName
                    }
                }
                result.success(latestPkg)
            }
            "startLock" -> {
                // The call argument wins over the stored policy, and 1800 seconds is the fallback
                // when neither is set.
                val allowSec = call.argument<Int>("daily_allow_sec")
                    ?: context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE).getInt("daily_allow_sec", 1800)
                // The overlay is built only with overlay permission and when no overlay is showing
                // yet, so a repeated startLock adds nothing; without permission it still answers
                // success.
                if (Settings.canDrawOverlays(context) && (this.resources as LinearLayout?) == null) {
                    val root = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setBackgroundColor(0xF2 shl 24) // 반투명 블랙
                        setPadding(48, 48, 48, 48)
                    }
                    val title = TextView(context).apply {
                        text = "오늘 시간 다 썼어요"
                        textSize = 22f
                        setTextColor(0xFFFFFFFF.toInt())
                    }
                    val detail = TextView(context).apply {
                        // Whole minutes are shown, so for example 1800 seconds reads as 30 and 90
                        // seconds as 1.
                        text = "학습 시간이에요 · 기본 ${allowSec / 60}분\n다음 행동을 확인해 보세요."
                        textSize = 14f
                        setTextColor(0xCCFFFFFF.toInt())
                        setPadding(0, 16, 0, 16)
                    }
                    val input = EditText(context).apply {
                        hint = "오프라인 비밀번호"
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                        setTextColor(0xFFFFFFFF.toInt())
                        setHintTextColor(0xCCFFFFFF.toInt())
                    }
                    val btn = Button(context).apply {
                        text = "부모님 비상 해제"
                        setOnClickListener {
                            // 오프라인 비밀번호가 맞을 때만 해제.
                            var granted = false
                            // The password is checked by calling this dispatcher directly; its
                            // success callback runs before the call returns, so granted is settled
                            // by the next check. On failure the field is cleared and the reply
                            // message is shown as its hint.
                            onMethodCall(MethodCall("verifyOfflinePassword", mapOf("password" to input.text.toString())), object : MethodResult {
                                override fun success(value: Any?) {
                                    granted = (value as Map<*, *>)["granted"] == true
                                    if (!granted) { input.setText(""); input.hint = value["message"] as String }
                                }
                                override fun notImplemented() {}
                            })
                            // A wrong or unset password leaves the overlay in place.
                            if (!granted) return@setOnClickListener
                            // This repeats the one-hour unlock record the verify branch already
                            // stored on success, so pendingOfflineUnlocks reports it either way.
                            val prefs = context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                            prefs.edit()
                                .putInt("pending_unlock_seconds", 3600)
                                .putLong("last_unlock_at", System.currentTimeMillis())
                                .apply()
                            (this@DeviceControlHandler.resources as LinearLayout?)?.let { runCatching { wm.removeView(it) } }
                            this@DeviceControlHandler.resources = null
                        }
                    }
                    root.addView(title)
                    root.addView(detail)
                    root.addView(input)
                    root.addView(btn)
                    // Full screen with TYPE_APPLICATION_OVERLAY draws over other apps, and
                    // TRANSLUCENT keeps the semi-transparent background.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        android.graphics.PixelFormat.TRANSLUCENT
                    )
                    wm.addView(root, params)
                    // Storing the view is what marks the device as locked for lockState and
                    // stopLock.
                    this.resources = root
                }
                result.success(null)
            }
            "stopLock" -> {
                (this.resources as LinearLayout?)?.let { runCatching { wm.removeView(it) } }
                this.resources = null
                result.success(null)
            }
            "lockState" -> {
                result.success(if ((this.resources as LinearLayout?) != null) "locked" else "unlocked")
            }
            "applyPolicy" -> {
                val prefs = context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                // A missing argument stores the 1800-second default instead of leaving the old
                // value.
                prefs.edit().putInt("daily_allow_sec", call.argument<Int>("daily_allow_sec") ?: 1800).apply()
                result.success(null)
            }
            "isCurfewNow" -> {
                // 현재 시각이 통금 시간대에 속해 있는지 판단. "HH:mm" 포맷.
                val start = call.argument<String>("curfew_start")
                val end = call.argument<String>("curfew_end")
                // Missing or unparsable bounds give false.
                val matched = if (start != null && end != null) {
                    val cal = java.util.Calendar.getInstance()
                    val nowMin = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                        cal.get(java.util.Calendar.MINUTE)
                    val sMin = parseTimeOfDay(start)
                    val eMin = parseTimeOfDay(end)
                    // A start equal to the end gives an empty range and never matches. For 22:00
                    // to 07:00, start 1320 is above end 420, so the wrapped branch matches 23:30
                    // (1410) and 06:59 (419) but not 07:00.
                    if (sMin == null || eMin == null) false
                    else if (sMin <= eMin) nowMin in sMin until eMin
                    else nowMin >= sMin || nowMin < eMin
                } else false
                result.success(matched)
            }
            "usedTodaySeconds" -> {
                // 자정부터 지금까지 foreground 로 전환된 뒤 background 로 갈 때까지(아직이면 지금까지)의 시간을 합산.
                val usm = context.getSystemService(android.content.Context.USAGE_STATS_SERVICE) as UsageStatsManager
                // Midnight in the device time zone starts the day being counted.
                val startCal = java.util.Calendar.getInstance().apply {
                    set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }
                val now = System.currentTimeMillis()
                val events = usm.queryEvents(startCal.timeInMillis, now)
                val event = UsageEvents.Event()
                var total = 0L
                var lastForeground = 0L
                // Time is summed across all packages. A foreground switch while an interval is
                // open closes it and opens a new one, so moving from app to app counts without
                // gaps. A background event with no open interval adds nothing.
                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    @Suppress("DEPRECATION")
                    if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        if (lastForeground > 0L) total += event.timeStamp - lastForeground
                        lastForeground = event.timeStamp
                    } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && lastForeground > 0L) {
                        total += event.timeStamp - lastForeground
                        lastForeground = 0L
                    }
                }
                // An app still in front is counted up to now. For example, foreground 10:00 to
                // 10:05 adds 300 s; foreground again at 11:00 with now at 11:02 adds 120 s, for
                // 420.
                if (lastForeground > 0L) total += now - lastForeground
                // Milliseconds are truncated to whole seconds.
                result.success((total / 1000).toInt())
            }
            "clearOfflineUnlocks" -> {
                // With both keys gone, pendingOfflineUnlocks returns an empty list.
                context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                    .edit().remove("pending_unlock_seconds").remove("last_unlock_at").apply()
                result.success(null)
            }
            "configureOfflinePassword" -> {
                // 사용자가 설정한 암호를 PBKDF2로 해시하고 검증에 쓸 salt/hash를 저장.
                val pwd = call.argument<String>("password") ?: ""
                // Passwords shorter than 6 characters return false and leave the stored salt and
                // hash unchanged.
                val ok = if (pwd.length >= 6) {
                    try {
                        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
                        // A fresh 16-byte salt per password, 120,000 iterations and a 256-bit
                        // output; verifyOfflinePassword must use the same parameters or no
                        // password will match.
                        val spec = javax.crypto.spec.PBEKeySpec(pwd.toCharArray(), salt, 120_000, 256)
                        val hash = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                            .generateSecret(spec).encoded
                        context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("offline_salt", android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP))
                            .putString("offline_hash", android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP))
                            .putInt("offline_attempts", 0)
                            .apply()
                        true
                    } catch (_: Exception) { false }
                } else false
                result.success(ok)
            }
            "verifyOfflinePassword" -> {
                val pwd = call.argument<String>("password") ?: ""
                val prefs = context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                val saltB64 = prefs.getString("offline_salt", null)
                val hashB64 = prefs.getString("offline_hash", null)
                // Without a configured password nothing is counted, and the reply reports the full
                // 5 attempts.
                if (saltB64 == null || hashB64 == null) {
                    result.success(mapOf(
                        "granted" to false,
                        "duration_sec" to 0,
                        "attempts_left" to 5,
                        "message" to "오프라인 비밀번호가 설정되지 않았어요",
                    ))
                    return
                }
                val used = prefs.getInt("offline_attempts", 0)
                // After 5 failures every call is refused without hashing. Only this method's
                // success path or configureOfflinePassword writes the counter back to 0, and
                // success cannot be reached here once the limit is hit.
                if (used >= 5) {
                    result.success(mapOf(
                        "granted" to false,
                        "duration_sec" to 0,
                        "attempts_left" to 0,
                        "message" to "입력 횟수를 넘었어요. 잠시 뒤 다시 시도해 주세요",
                    ))
                    return
                }
                val salt = android.util.Base64.decode(saltB64, android.util.Base64.NO_WRAP)
                val hash = android.util.Base64.decode(hashB64, android.util.Base64.NO_WRAP)
                val spec = javax.crypto.spec.PBEKeySpec(pwd.toCharArray(), salt, 120_000, 256)
                val computed = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).encoded
                // isEqual compares the whole arrays without stopping at the first differing byte.
                val ok = java.security.MessageDigest.isEqual(hash, computed)
                if (ok) {
                    // 성공 시 상태 초기화 + 1시간 임시 해제 플래그.
                    prefs.edit()
                        .putInt("offline_attempts", 0)
                        .putInt("pending_unlock_seconds", 3600)
                        .putLong("last_unlock_at", System.currentTimeMillis())
                        .apply()
                    result.success(mapOf(
                        "granted" to true,
                        "duration_sec" to 3600,
                        "attempts_left" to 5,
                        "message" to "60분 동안 잠금을 풀었어요",
                    ))
                } else {
                    // For example, with 3 earlier failures a wrong entry stores 4 and reports 1
                    // attempt left; the fifth failure reports 0.
                    val nextAttempts = used + 1
                    prefs.edit().putInt("offline_attempts", nextAttempts).apply()
                    result.success(mapOf(
                        "granted" to false,
                        "duration_sec" to 0,
                        "attempts_left" to maxOf(0, 5 - nextAttempts),
                        "message" to "비밀번호가 맞지 않아요",
                    ))
                }
            }
            "pendingUsageSamples" -> {
                result.success(emptyList<Map<String, Any>>())
            }
            "clearUsageSamples" -> {
                result.success(null)
            }
            "pendingOfflineUnlocks" -> {
                val prefs = context.getSharedPreferences("studywithme_device_control", android.content.Context.MODE_PRIVATE)
                // The presence of the duration key alone decides whether one record is returned; a
                // missing timestamp reads as 0.
                if (prefs.contains("pending_unlock_seconds")) {
                    result.success(listOf(mapOf(
                        "duration_sec" to prefs.getInt("pending_unlock_seconds", 0),
                        "unlocked_at" to prefs.getLong("last_unlock_at", 0L),
                    )))
                    return
                }
                result.success(emptyList<Map<String, Any>>())
            }
            else -> result.notImplemented()
        }
    }

    // 대기 중일 때만 잠금을 잡고 갱신한 뒤 완료 처리.
    suspend fun refreshIfPending() {
        @Suppress("UNCHECKED_CAST")
        val signal = this.state as CompletableDeferred<Unit>
        // This unlocked check skips the mutex once the signal has completed.
        if (signal.isCompleted) {
            return
        }
        val lock = this.context as Mutex
        lock.lock()
        try {
            // The check is repeated under the lock so that concurrent callers run refresh only
            // once. If refresh throws, the signal stays incomplete, finally releases the lock, and
            // a later call retries.
            if (!signal.isCompleted) {
                refresh()
                signal.complete(Unit)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Works like Collection.toArray(T[]): the array is filled with entries read at the given
     * offset, so 0 gives keys and 1 gives values.
     */
    fun copyToArray(offset: Int, array: Array<Any?>): Array<Any?> {
        val count = (this.resources as ArrayMapBase).entryCount
        var target = array
        if (target.size < count) {
            @Suppress("UNCHECKED_CAST")
            target = java.lang.reflect.Array.newInstance(array.javaClass.componentType, count) as Array<Any?>
        }
        for (index in 0 until count) {
            target[index] = entryAt(index, offset)
        }
        // A larger array gets null right after the last entry; for example, with 3 entries and
        // size 5, slot 3 becomes null and slot 4 is left untouched.
        if (target.size > count) {
            target[count] = null
        }
        return target
    }

    companion object {
        @JvmStatic
        fun setEquals(set: Set<*>, other: Any?): Boolean {
            // Follows the Set equality contract: same size and every element of other contained.
            if (set === other) {
                return true
            }
            if (other is Set<*>) {
                try {
                    // Equal sizes plus containsAll imply equal contents, since sets hold no
                    // duplicates.
                    if (set.size == other.size && set.containsAll(other)) {
                        return true
                    }
                } catch (_: NullPointerException) {
                    // 비교할 수 없는 요소는 다른 집합으로 본다.
                } catch (_: ClassCastException) {
                    // 비교할 수 없는 요소는 다른 집합으로 본다.
                }
            }
            return false
        }

        /**
         * "09:00" / "21:30" 형태의 시각을 자정 기준 분으로 변환.
         * 형식이 맞지 않거나 범위를 벗어나면 null 반환.
         */
        @JvmStatic
        fun parseTimeOfDay(s: String): Int? {
            val parts = s.split(":")
            // Exactly one colon is required, so "09:00:00" and "0900" give null.
            if (parts.size != 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // toIntOrNull accepts one digit or a sign, so "9:5" becomes 545, while "24:00" and
            // "-1:00" fail the range check.
            if (h !in 0..23 || m !in 0..59) return null
            // For example, "21:30" becomes 21 × 60 + 30 = 1290.
            return h * 60 + m
        }
    }
}
