/*
 * One View.OnClickListener type stores six untyped slots plus a classId and, on click, casts the
 * slots to the parameter types of one of three handlers. The first constructor always gives
 * classId 0 for the swap amount row. The second takes the id from its caller and sends its values
 * to one of two CeremonyActivity handlers.
 */
package network.minutes.hardline.ui.swap

import android.view.KeyEvent
import android.view.View
import kotlin.jvm.internal.Ref
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.ui.CeremonyActivity
import network.minutes.hardline.ui.LineView
import android.widget.LinearLayout
import java.math.BigInteger

// Click listener shared by the swap amount row (classId 0) and the ceremony step views.
internal class SwapStepClick : View.OnClickListener {
    /**
     * Fixed at construction: 0 routes to onAmountClick, 1 to onStepClick and any other value to
     * onStepClickB.
     */
    private val classId: Int
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?
    private val sixth: Any?

    // Swap amount click.
    constructor(
        ref: Ref.BooleanRef,
        integer: BigInteger,
        side: SwapUi.Side,
        quote: QuoteReply.Result.Quote,
        side1: SwapUi.Side,
        layout: LinearLayout
    ) {
        this.classId = 0
        this.first = ref
        this.second = integer
        this.third = side
        this.fourth = quote
        this.fifth = side1
        this.sixth = layout
    }

    // Ceremony step clicks; classId selects the handler.
    constructor(
        first: KeyEvent.Callback,
        second: View,
        third: View,
        fourth: View,
        fifth: View,
        sixth: KeyEvent.Callback,
        classId: Int
    ) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    override fun onClick(view: View) {
        when (classId) {
            0 -> SwapSheets.onAmountClick(
                first as Ref.BooleanRef, second as BigInteger, third as SwapUi.Side,
                fourth as QuoteReply.Result.Quote, fifth as SwapUi.Side,
                sixth as LinearLayout, view
            )

            // Branch 1 reads first as a View, fifth as the LineView and sixth as the
            // CeremonyActivity. The other ceremony branch reverses roles: first is the activity,
            // second to fifth are Views and sixth is the LineView. Callers must order the slots to
            // match the classId they pass.
            1 -> CeremonyActivity.onStepClick(
                first as View, second as View, third as View, fourth as View, fifth as LineView,
                sixth as CeremonyActivity, view
            )

            else -> CeremonyActivity.onStepClickB(
                second as View, third as View, fourth as View, fifth as View, sixth as LineView,
                first as CeremonyActivity, view
            )
        }
    }
}
