package network.minutes.hardline.hlp

import java.util.HashMap

/**
 * Keeps the value built for each key and returns it on later requests.
 */
class TaskMemo<K : Any, V : Any> {
    private val kept = HashMap<K, V>()

    /** Forgets every kept value. */
    fun clear() = kept.clear()

    fun get(key: K, build: () -> V): V {
        val hit = kept[key]
        // V is non-null, so null always means a miss. build runs only on a miss.
        if (hit != null) return hit
        val got = build()
        kept[key] = got
        return got
    }

    val size: Int get() = kept.size
}
