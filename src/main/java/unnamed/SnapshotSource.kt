package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

typealias SuspendLock = Mutex

// 잠금을 잡은 채 블록을 실행하고 그 값을 반환.
suspend inline fun <T> SuspendLock.execute(block: () -> T): T = withLock(null, block)

// 읽어 온 스냅샷을 구독자에게 내보내는 원천.
class SnapshotSource(@JvmField val snapshots: Publisher, private val reader: (Boolean) -> Any?) {
    private val runner = Mutex()

    fun runner(): SuspendLock = runner

    fun load(locked: Boolean): Any? = reader(locked)

    fun interface Publisher {
        fun publish(snapshot: Any?)
    }
}
