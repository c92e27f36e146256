package network.minutes.hardline.ui.swap

import kotlin.comparisons.compareValues
import network.minutes.hardline.swap.SwapPlanner

// Orders swap planner notes by level, highest first.
internal class NoteLevelDescending<T> : Comparator<T> {
    /**
     * Arguments are compared in reverse so higher level ordinals sort first; a non-Note element
     * throws a ClassCastException.
     */
    override fun compare(p0: T, p1: T): Int {
        return compareValues(
            (p1 as SwapPlanner.Note).level.ordinal,
            (p0 as SwapPlanner.Note).level.ordinal)
    }
}
