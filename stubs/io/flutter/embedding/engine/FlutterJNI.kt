// 대체 구현: Flutter 엔진은 여기서 구할 수 없어 로그 한 줄만 넘긴다.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    @JvmStatic
    fun a(message: String) {
        Log.i("flutter", message)
    }
}
