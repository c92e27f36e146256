/*
 * A no-argument callback holds nine untyped values and, when invoked, casts them to the parameter
 * types of one of two static handlers and forwards them. The caller must store the values in the
 * slot order that the chosen handler expects. Each slot is cast to a different type in each
 * branch: the first slot is a Sheet for the review and an ObjectRef for the save.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import java.math.BigInteger
import kotlin.jvm.internal.Ref
import network.minutes.hardline.batch.Row
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.ui.BatchSendActivity
import network.minutes.hardline.ui.FormKit
import network.minutes.hardline.ui.kit.Sheet

// Deferred actions: classId 0 opens the swap review, otherwise the batch send row is saved.
internal class SwapBatchDeferred(
    private val first: Any?,
    private val activity: Activity,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val seventh: Any?,
    private val eighth: Any?,
    private val ninth: Any?,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any {
        return when (classId) {
            // A stored value whose runtime type does not match its cast fails with
            // ClassCastException when invoke runs, not when the object is built.
            0 -> SwapSheets.onReview(
                first as Sheet, activity, third as SwapChains.Chain, fourth as SwapUi.Side,
                fifth as SwapUi.Side, sixth as SwapPlanner.Plan, seventh as QuoteReply.Result.Quote,
                eighth as BigInteger, ninth as ByteArray
            )

            else -> BatchSendActivity.onSave(
                first as Ref.ObjectRef<*>, activity as BatchSendActivity, third as TextView,
                fourth as Dialog, fifth as Ref.ObjectRef<*>, sixth as Row, seventh as Ref.ObjectRef<*>,
                eighth as FormKit, ninth as EditText
            )
        }
    }
}
