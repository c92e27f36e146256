/*
 * Routes a click on a history entry to one of four HistoryUi handlers. Each handler receives the
 * activity and the entry's JSONObject, and the selector integer picks the handler.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.view.View
import org.json.JSONObject

/** Click handlers on a history entry; [classAsJavaFregmentTest] picks which one runs. */
class HistoryUiLambda12(
    @JvmField val activity: Activity,
    @JvmField val lastIndexOf: JSONObject,
    @JvmField val classAsJavaFregmentTest: Int,
): (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // The argument must be the clicked View; anything else fails with a ClassCastException.
        val actClass = p1 as View

        return when(classAsJavaFregmentTest){
            0 -> HistoryUi.onEntryViewClick(activity, lastIndexOf, actClass)
            1 -> HistoryUi.onEntryLinkClick(activity, lastIndexOf, actClass)
            2 -> HistoryUi.onEntryShareClick(activity, lastIndexOf, actClass)
            else -> HistoryUi.onEntryCopyClick(activity, lastIndexOf, actClass)
        }
    }
}
