package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

// 완료 전 상태.
object PendingState

open class BaseJob {
    @Volatile @JvmField var state: Any? = PendingState

    // 대기 중일 때 한 번만 값으로 완료.
    fun complete(value: Any?): Boolean = STATE.compareAndSet(this, PendingState, value)

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<BaseJob, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(BaseJob::class.java, Any::class.java, "state")
    }
}

class CompletableSignal : BaseJob()
