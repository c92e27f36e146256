package network.minutes.hardline.hlp

/**
 * One cached value keyed to a version, with one invalidation path.
 *
 * The version is the whole contract: same version, same value, and
 * anything that wants to pick up a change bumps it.
 */
class VersionedCache<T : Any> {
    private var value: T? = null
    private var version: Any? = null

    /** Cached value for [versionNow], or [load]ed and stored. */
    @Synchronized
    fun get(versionNow: Any, load: () -> T): T {
        val v = value
        // A null value means nothing is cached, and T : Any keeps a loader from storing null.
        // Versions compare with equals.
        if (v != null && versionNow == version) return v
        // The loader runs under the lock, so concurrent callers wait and load once per version.
        return load().also {
            value = it
            version = versionNow
        }
    }

    @Synchronized
    fun clear() {
        value = null
        version = null
    }

    /** True when [get] would return without calling its loader. */
    @Synchronized
    fun holds(versionNow: Any): Boolean = value != null && version == versionNow

    /** Stores [v] for [versionNow]. */
    @Synchronized
    fun put(versionNow: Any, v: T) {
        value = v
        version = versionNow
    }
}
