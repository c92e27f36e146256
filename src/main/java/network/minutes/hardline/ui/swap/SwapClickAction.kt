package network.minutes.hardline.ui.swap

import android.app.Activity
import android.view.View
import android.widget.EditText

// Click callbacks bound to an activity and an EditText; classId selects the handler.
internal class SwapClickAction(
    private val activity: Activity,
    private val text: EditText,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any {
        // Any classId other than 0 runs onClickB; both branches need p1 to be a View, or the cast
        // throws.
        return when (classId) {
            0 -> SwapSheets.onClickA(activity, text, p1 as View)
            else -> SwapSheets.onClickB(activity, text, p1 as View)
        }
    }
}
