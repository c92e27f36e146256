package network.minutes.hardline.ui.swap

import android.app.Activity
import android.view.View
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Sheet

// Click callbacks bound to a sheet and an activity; classId selects the handler.
internal class SwapSheetClick(
    private val sheet: Sheet,
    private val activity: Activity,
    private val classId: Int
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // classId 0 runs the swap sheet handler; any other value runs the permission gate with the
        // same sheet and activity.
        return when (classId) {
            0 -> SwapSheets.onSheetClick(sheet, activity, p1 as View)
            else -> PermissionGate.onClick(sheet, activity, p1 as View)
        }
    }
}
