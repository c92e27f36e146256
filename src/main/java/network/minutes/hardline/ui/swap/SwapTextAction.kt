/*
 * Adapts a one-argument callback for an EditText: classId 0 treats the argument as entered text
 * for SwapSheets.onTextInput, and any other value treats it as a clicked View for
 * ContractCallActivity.onClickFill.
 */
package network.minutes.hardline.ui.swap

import android.view.View
import android.widget.EditText
import network.minutes.hardline.ui.ContractCallActivity

// Callbacks bound to an EditText; classId selects the handler.
internal class SwapTextAction(
    private val text: EditText,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any {
        return when (classId) {
            0 -> SwapSheets.onTextInput(text, p1 as String)
            else -> ContractCallActivity.onClickFill(text, p1 as View)
        }
    }
}
