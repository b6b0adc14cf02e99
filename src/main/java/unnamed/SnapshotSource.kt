/*
 * Pairs a snapshot reader and publisher with a mutex callers can hold; load forwards its flag to
 * the reader.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

// 읽어 온 스냅샷을 구독자에게 내보내는 원천.
class SnapshotSource(@JvmField val snapshots: Publisher, private val reader: (Boolean) -> Any?) {
    private val runner = Mutex()

    fun runner(): Mutex = runner

    fun load(locked: Boolean): Any? = reader(locked)

    fun interface Publisher {
        fun publish(snapshot: Any?)
    }
}
