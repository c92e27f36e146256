/*
 * Holds the state of a swap chain picker sheet and acts as a one-argument callback whose argument
 * type depends on its mode. Three public constructors take the same nine values in different
 * parameter orders, and that order alone fixes classId as 0, 1 or 2. On invoke, mode 0 treats the
 * argument as an EvmChains.Chain, mode 1 as a View and mode 2 as a String, and each is passed with
 * the captured state to a SwapSheets handler.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.ui.kit.Sheet

// Chain picker callbacks; the constructor used decides which handler runs.
internal class SwapChainAction private constructor(
    private val ref: Ref.ObjectRef<*>,
    private val text: EditText,
    private val layout: LinearLayout,
    private val activity: Activity,
    private val layout1: LinearLayout,
    private val sheet: Sheet,
    private val function: (Any?, Any?) -> Any?,
    private val chain: SwapChains.Chain,
    private val side: SwapUi.Side,
    private val classId: Int
) : (Any?) -> Any? {
    /**
     * Starting with ref and text selects mode 0, the chain-picked handler.
     */
    constructor(
        ref: Ref.ObjectRef<*>,
        text: EditText,
        layout: LinearLayout,
        activity: Activity,
        layout1: LinearLayout,
        sheet: Sheet,
        function: (Any?, Any?) -> Any?,
        chain: SwapChains.Chain,
        side: SwapUi.Side
    ) : this(ref, text, layout, activity, layout1, sheet, function, chain, side, 0)

    /**
     * Starting with activity selects mode 1, the form click handler.
     */
    constructor(
        activity: Activity,
        ref: Ref.ObjectRef<*>,
        text: EditText,
        layout: LinearLayout,
        layout1: LinearLayout,
        sheet: Sheet,
        function: (Any?, Any?) -> Any?,
        chain: SwapChains.Chain,
        side: SwapUi.Side
    ) : this(ref, text, layout, activity, layout1, sheet, function, chain, side, 1)

    /**
     * Starting with a layout selects mode 2, the submit handler; the signatures differ only in
     * order, so reordering arguments at a call site changes the mode.
     */
    constructor(
        layout: LinearLayout,
        activity: Activity,
        layout1: LinearLayout,
        ref: Ref.ObjectRef<*>,
        text: EditText,
        sheet: Sheet,
        function: (Any?, Any?) -> Any?,
        chain: SwapChains.Chain,
        side: SwapUi.Side
    ) : this(ref, text, layout, activity, layout1, sheet, function, chain, side, 2)

    override fun invoke(p1: Any?): Any {
        return when (classId) {
            0 -> SwapSheets.onChainPicked(
                ref, text, layout, activity, layout1, sheet, function, chain, side,
                p1 as EvmChains.Chain
            )

            1 -> SwapSheets.onFormClick(
                activity, ref, text, layout, layout1, sheet, function, chain, side,
                p1 as View
            )

            else -> SwapSheets.onSubmit(
                layout, activity, layout1, ref, text, sheet, function, chain, side,
                p1 as String
            )
        }
    }
}
