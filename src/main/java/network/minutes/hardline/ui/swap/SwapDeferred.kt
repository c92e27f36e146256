/*
 * A no-argument callback carries five untyped values that are cast on invoke to fit one of three
 * static handlers. classId 0 opens a swap sheet through SwapSheets, 1 runs
 * HwConnectActivity.onConnect and any other value runs HwSendBranches.onSend.
 */
package network.minutes.hardline.ui.swap

import android.app.Activity
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.ui.hw.HwConnectActivity
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Sheet
import kotlin.jvm.internal.Ref

// Deferred actions with five captured values; classId selects the handler and the
// meaning of each captured value.
internal class SwapDeferred(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val classId: Int
) : () -> Any? {
    override fun invoke(): Any {
        return when (classId) {
            // A slot means something different in each branch: for example, second is a
            // two-argument function here, a HwConnectActivity in branch 1 and an HwChain
            // otherwise. Values stored for the wrong classId end in ClassCastException on invoke.
            0 -> SwapSheets.onSheetOpen(
                first as Sheet, second as (Any?, Any?) -> Any?, third as Ref.ObjectRef<*>,
                fourth as SwapChains.Chain, fifth as SwapUi.Side
            )

            1 -> HwConnectActivity.onConnect(
                first as HwDescriptor, second as HwConnectActivity, third as HwDescriptor.Addr,
                fourth as HwChain, fifth as HardwareSigner
            )

            else -> HwSendBranches.onSend(
                first as Activity,
                second as HwChain,
                third as (Any?) -> Any?,
                fourth as BtcTx.Unsigned,
                fifth as String
            )
        }
    }
}
