/*
 * Adapts a two-argument callback for a Switch change: the arguments are cast to Switch and Boolean
 * and passed with the captured Ref to onToggleA for classId 0, or to onToggleB otherwise.
 */
package network.minutes.hardline.ui.swap

import android.widget.Switch
import kotlin.jvm.internal.Ref

// Switch toggle callbacks; classId selects the handler.
internal class SwapToggleAction(
    private val ref: Ref.ObjectRef<*>,
    private val classId: Int
) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val s = p1 as Switch
        val booleanValue = p2 as Boolean
        return when (classId) {
            0 -> SwapSheets.onToggleA(ref, s, booleanValue)
            else -> SwapSheets.onToggleB(ref, s, booleanValue)
        }
    }
}
