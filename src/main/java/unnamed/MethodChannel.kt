/*
 * Models a method channel: a handler gets a named call with an optional argument map and answers
 * through success or notImplemented.
 */
package unnamed

// Flutter 메서드 채널의 타입들. 엔진이 호출과 결과를 넘겨준다.
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

interface MethodResult {
    fun success(value: Any?)
    fun notImplemented()
}
