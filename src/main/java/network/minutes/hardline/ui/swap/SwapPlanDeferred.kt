/*
 * A no-argument callback captures the state of a swap review step and forwards it to a SwapSheets
 * handler on invoke. The two public constructors differ in parameter order and in the type of one
 * value, which goes into the shared extra slot, and the constructor used fixes classId. invoke
 * casts extra back to the type that this constructor accepted.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import java.math.BigInteger
import kotlin.jvm.internal.Ref
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapIntent
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.ui.kit.Sheet

// Deferred swap plan steps: the approval (classId 0) or the plan confirmation.
internal class SwapPlanDeferred private constructor(
    private val sheet: Sheet,
    private val activity: Activity,
    private val chain: SwapChains.Chain,
    private val side: SwapUi.Side,
    private val side1: SwapUi.Side,
    private val extra: Any?,
    private val plan: SwapPlanner.Plan,
    private val quote: QuoteReply.Result.Quote,
    private val integer: BigInteger,
    private val bytes: ByteArray,
    private val classId: Int
) : () -> Any? {
    /**
     * Starting with the plan selects classId 1 and stores the Ref in extra for onPlanConfirm.
     */
    constructor(
        plan: SwapPlanner.Plan,
        ref: Ref.ObjectRef<*>,
        activity: Activity,
        chain: SwapChains.Chain,
        quote: QuoteReply.Result.Quote,
        side: SwapUi.Side,
        sheet: Sheet,
        side1: SwapUi.Side,
        integer: BigInteger,
        bytes: ByteArray
    ) : this(sheet, activity, chain, side, side1, ref, plan, quote, integer, bytes, 1)

    /**
     * Starting with the sheet and taking an Approve selects classId 0 and stores the approval in
     * extra for onApprove.
     */
    constructor(
        sheet: Sheet,
        activity: Activity,
        chain: SwapChains.Chain,
        side: SwapUi.Side,
        side1: SwapUi.Side,
        approve: SwapIntent.Approve,
        plan: SwapPlanner.Plan,
        quote: QuoteReply.Result.Quote,
        integer: BigInteger,
        bytes: ByteArray
    ) : this(sheet, activity, chain, side, side1, approve, plan, quote, integer, bytes, 0)

    /**
     * Each classId is set only by its matching constructor, so the cast of extra in each branch
     * agrees with what was stored.
     */
    override fun invoke(): Any {
        return when (classId) {
            0 -> SwapSheets.onApprove(
                sheet, activity, chain, side, side1, extra as SwapIntent.Approve,
                plan, quote, integer, bytes
            )

            else -> SwapSheets.onPlanConfirm(
                plan, extra as Ref.ObjectRef<*>, activity, chain, quote, side, sheet, side1,
                integer, bytes
            )
        }
    }
}
