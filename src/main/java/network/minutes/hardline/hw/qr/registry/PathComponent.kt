/*
 * One key-path step: a fixed index, a range or a wildcard, with a hardened flag that toString
 * shows as a trailing apostrophe.
 */
package network.minutes.hardline.hw.qr.registry

/** UR "path-component" item: index / range / wildcard, each optionally hardened. */
sealed class PathComponent(val hardened: Boolean) {
    class Index(val index: Long, hardened: Boolean) : PathComponent(hardened) {
        init {
            // The index holds only the unhardened value, so 0..2^31-1, and Index(44, true) prints
            // as 44'.
            require(index in 0..0x7fff_ffffL) { "path index out of range" }
        }

        override fun toString() = "$index${if (hardened) "'" else ""}"
    }

    class Range(val low: Long, val high: Long, hardened: Boolean) : PathComponent(hardened) {
        override fun toString() = "<$low-$high>${if (hardened) "'" else ""}"
    }

    class Wildcard(hardened: Boolean) : PathComponent(hardened) {
        override fun toString() = "*${if (hardened) "'" else ""}"
    }
}
