/*
 * Adapts a one-argument callback into a view click handler: the argument is cast to View and
 * passed, with the captured sheet and follow-up function, to one of five handlers chosen by
 * classId.
 */
package network.minutes.hardline.ui.swap

import android.view.View
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.Sheet

// Click callbacks bound to a sheet and a follow-up action; classId selects the handler.
internal class SwapCallbackClick(
    private val sheet: Sheet,
    private val function: () -> Any?,
    private val classId: Int
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // Any argument that is not a View throws here before any handler runs.
        val view = p1 as View
        return when (classId) {
            0 -> SwapSheets.onCloseClick(sheet, function, view)
            1 -> CallbackGate.onClickA(sheet, function, view)
            2 -> CallbackGate.onClickB(sheet, function, view)
            3 -> CallbackGate.onClickC(sheet, function, view)
            else -> Sheet.onClickD(sheet, function, view)
        }
    }
}
