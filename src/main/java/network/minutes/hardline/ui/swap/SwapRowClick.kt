/*
 * A View.OnClickListener holds a Ref and two layouts for an activity. Its two constructors take
 * the same four values in different orders, and that order picks the handler. On click it forwards
 * the captured values and the clicked view to SwapSheets.onClickC for classId 0 or to onClickD for
 * classId 1.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Row click listener; the constructor used decides which handler runs.
internal class SwapRowClick private constructor(
    private val ref: Ref.ObjectRef<*>,
    private val layout: LinearLayout,
    private val activity: Activity,
    private val layout1: LinearLayout,
    private val classId: Int
) : View.OnClickListener {
    /**
     * Starting with the Ref selects onClickC.
     */
    constructor(
        ref: Ref.ObjectRef<*>,
        layout: LinearLayout,
        activity: Activity,
        layout1: LinearLayout
    ) : this(ref, layout, activity, layout1, 0)

    /**
     * Starting with the activity selects onClickD.
     */
    constructor(
        activity: Activity,
        ref: Ref.ObjectRef<*>,
        layout: LinearLayout,
        layout1: LinearLayout
    ) : this(ref, layout, activity, layout1, 1)

    override fun onClick(view: View) {
        when (classId) {
            0 -> SwapSheets.onClickC(activity, ref, layout, layout1, view)
            else -> SwapSheets.onClickD(activity, ref, layout, layout1, view)
        }
    }
}
