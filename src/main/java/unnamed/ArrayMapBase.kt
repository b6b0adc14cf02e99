/*
 * Keeps entries as key, value pairs in one flat array; removal shifts later pairs down.
 */
package unnamed

// 키와 값을 한 배열에 번갈아 담는 맵.
class ArrayMapBase(vararg entries: Pair<Any?, Any?>) {
    @JvmField val keysAndValues: Array<Any?> = entries.flatMap { listOf(it.first, it.second) }.toTypedArray()
    @JvmField var entryCount: Int = entries.size

    // index 항목을 지우고 뒤의 항목을 앞으로 당긴다.
    fun removeAt(index: Int) {
        // With three entries, removeAt(0) moves slots 2..5 to 0..3, then nulls the stale slots 4
        // and 5.
        System.arraycopy(keysAndValues, (index + 1) shl 1, keysAndValues, index shl 1, (entryCount - index - 1) shl 1)
        entryCount--
        keysAndValues[entryCount shl 1] = null
        keysAndValues[(entryCount shl 1) + 1] = null
    }
}
