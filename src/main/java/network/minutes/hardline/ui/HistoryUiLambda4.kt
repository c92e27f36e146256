/*
 * Routes a View click to one of two HistoryUi entry handlers, and both take the same sheet,
 * activity and JSON object.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.view.View

import network.minutes.hardline.ui.kit.Sheet

import org.json.JSONObject

// Click callback for a history entry; classId picks which of the two handlers runs.
class HistoryUiLambda4(
    @JvmField val arg0: Sheet?,
    @JvmField val arg1: Activity?,
    @JvmField val arg2: JSONObject?,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    /**
     * classId 0 picks the primary handler, and every other value, not only 1, picks the secondary
     * one.
     */
    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val json = arg2 as JSONObject
                val view = o as View
                return HistoryUi.onEntryPrimaryClick(arg0 as Sheet, arg1 as Activity, json, view)
            }
            else -> {
                val json = arg2 as JSONObject
                val view = o as View
                return HistoryUi.onEntrySecondaryClick(arg0 as Sheet, arg1 as Activity, json, view)
            }
        }
    }
}
