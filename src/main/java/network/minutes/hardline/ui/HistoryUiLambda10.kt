/*
 * Wraps one captured object in a no-argument function object and dispatches on instance to one of
 * twenty-five bodies. Most bodies hand the object, cast to an activity, sheet, view or callback
 * type, to a static action or helper. The caller must pair each instance number with an object of
 * the type its case casts to.
 */
package network.minutes.hardline.ui

import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import network.minutes.hardline.hw.ledger.LedgerSigner
import network.minutes.hardline.hw.qr.ur.FountainUtils
import network.minutes.hardline.hw.qr.ur.Xoshiro256
import network.minutes.hardline.ui.hw.HwConfirmSheet
import network.minutes.hardline.ui.hw.HwPrompts
import network.minutes.hardline.ui.hw.HwWalletMenu
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallGateLambda0
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.phone.DialerActivity
import network.minutes.hardline.ui.swap.SwapSheets
import network.minutes.hardline.ui.swap.SwapSheetsLambda28

/** Holds the single capture of many no-argument lambdas; [instance] picks which body runs. */
class HistoryUiLambda10(
    @JvmField val instance: Int,
    @JvmField val targetObject: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        // Any instance number above 23 or below 0 goes to SwapSheets.runCallback.
        return when(instance) {
            0 -> HistoryUi.closeSheet(targetObject as Sheet)
            // Calls no handler, and returns a fresh iterator over the captured list.
            1 -> (targetObject as List<*>).iterator()
            2 -> LedgerSigner.signerTask(targetObject as LedgerSigner)
            3 -> FountainUtils.nextFromRng(targetObject as Xoshiro256)
            // Cases 4 and 20 both take an AccountSheetLambda21 but route it to different owners.
            4 -> AccountSheet.runCallback(targetObject as AccountSheetLambda21)
            5 -> AddressBookActivity.onAction(targetObject as AddressBookActivity)
            6 -> AddressesActivity.onAction(targetObject as AddressesActivity)
            7 -> BackupActivity.onAction(targetObject as BackupActivity)
            8 -> CeremonyActivity.updateText(targetObject as TextView)
            9 -> ContractCallActivity.readFlag(targetObject as Ref.BooleanRef)
            10 -> CreditActivity.onAction(targetObject as CreditActivity)
            11 -> EvmSpeedUpActivity.onAction(targetObject as EvmSpeedUpActivity)
            12 -> HistoryActivity.onAction(targetObject as HistoryActivity)
            13 -> RailImportActivity.onAction(targetObject as RailImportActivity)
            14 -> ReceiveActivity.onAction(targetObject as ReceiveActivity)
            15 -> SendActivity.readInput(targetObject as EditText)
            16 -> SettingsActivity.readSwitch(targetObject as Switch)
            17 -> SpeedUpActivity.onAction(targetObject as SpeedUpActivity)
            18 -> HwConfirmSheet.onAction(targetObject as HwConfirmSheet)
            // Here the capture is itself a one-argument function rather than a screen object.
            19 -> HwPrompts.runCallback(targetObject as (Any?) -> Any?)
            20 -> HwWalletMenu.runCallback(targetObject as AccountSheetLambda21)
            21 -> CallGate.runCallback(targetObject as CallGateLambda0)
            22 -> LiveState.onAction(targetObject as LiveState)
            23 -> DialerActivity.onAction(targetObject as DialerActivity)
            else -> SwapSheets.runCallback(targetObject as SwapSheetsLambda28)
        }
    }
}
