/*
 * Drives one activity's handler through every call in order, so state such as a started lock
 * carries over from one call to the next.
 */
package unnamed

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

// Flutter 엔진 역할만 한다: -Dcalls 의 호출을 MainActivity 의 핸들러에 넘기고 답을 출력.
// 예: -Dcalls='requestOverlayPermission;startLock {"daily_allow_sec":1200};lockState'
@RunWith(RobolectricTestRunner::class)
class DeviceControlExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pieces are split on semicolons and trimmed; blank ones are skipped, and an unset
        // property runs nothing.
        for (text in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = text.substringBefore(" ")
            val json = text.substringAfter(" ", "").trim()
            // Text after the first space must be one JSON object, whose top-level keys become the
            // argument map; with no such text, as for "lockState", arguments are null.
            val arguments = if (json.isEmpty()) null else JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            activity.deviceControl.onMethodCall(MethodCall(method, arguments), object : MethodResult {
                override fun success(value: Any?) = println("$method -> $value")
                override fun notImplemented() = println("$method -> notImplemented")
            })
            // 사용자가 설정 화면에서 권한을 켠 것처럼.
            if (method == "requestOverlayPermission") ShadowSettings.setCanDrawOverlays(true)
        }
    }
}
