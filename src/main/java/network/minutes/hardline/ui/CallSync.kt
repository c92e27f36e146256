package network.minutes.hardline.ui

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import network.minutes.hardline.R
import network.minutes.hardline.hlp.FullStateFlashRequestFrame
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.CodesFirst
import network.minutes.hardline.ui.kit.EchoPanel
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.Snack

/**
 * Sync by call for the non-EVM send screens: one call asks the line for the own address's full
 * chain state ([FullStateFlashRequestFrame]); the line calls it back as a series of silent calls
 * that ScreeningService puts together and files under Prefs.fullFlashResult(chain code), where
 * the screen's pickUpCallSync takes it.
 */
object CallSync {

    /** The request code of the role round trip; the screens pass its result to [afterRole]. */
    private const val RC_ROLE = 15

    /**
     * Shows the sync's progress for [chainCode] under the screen's call-sync button; its retry runs
     * [onSync]. Null on a screen without that button.
     */
    fun installProgress(a: Activity, chainCode: String, onSync: () -> Unit): EchoPanel? {
        val button = a.findViewById<View>(R.id.callSyncBtn) ?: return null
        val column = button.parent as? ViewGroup ?: return null
        val panel = EchoPanel(a, { it.kind == EchoWait.Kind.FULL_SYNC && it.chainCode == chainCode }, emptyList(),
            onAgain = onSync, scanInstead = a.findViewById<View>(R.id.scanBtn)?.let { scan -> { scan.performClick() } })
        column.addView(panel, column.indexOfChild(button) + 1, Kit.matchWrap(16, a))
        // The scan button leads when the user starts with codes; else the call does.
        a.findViewById<Button>(R.id.scanBtn)?.let { scan ->
            if (CodesFirst.on(a)) CodesFirst.lead(scan, button as Button) else CodesFirst.lead(button as Button, scan)
        }
        return panel
    }

    /** Places the call that asks for [ownAddr]'s state on chain [code]; the answer is awaited as a full sync. */
    fun placeRequestCall(
        a: Activity, code: String, ownAddr: String, ticker: String, network: String,
        amount: Long = 0, to: String = "", questionCost: String = "",
    ) {
        if (EchoWait.refuseIfBusy(a)) return
        val req = FullStateFlashRequestFrame.build(a, code, ownAddr, amount, to, questionCost)
            ?: return Snack.show(a, "This sync can't be asked for by call. Nothing was charged. Scan a code instead.", Snack.Kind.ERROR)
        val line = DialPlan.requestLine(a)
        EchoRetry.place(a, EchoRetry.Kind.FULL_SYNC, line, req.frame) {
            Prefs.setPendingFullFlash(a, code, ownAddr, req.fmt)
            History.addSync(a, ticker, network, line)
        }
    }

    /** False, with a note, on a phone that can't place calls. */
    fun supported(a: Activity): Boolean {
        if (a.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return true
        Snack.show(a, "This phone can't place calls. Scan a code instead.", Snack.Kind.NEUTRAL)
        return false
    }

    /**
     * Opens the permissions screen's sync flow for the call-screening role, which reads the
     * call-backs, when it is missing. True when it took over: the answer comes to the screen's
     * onActivityResult ([afterRole]). False when the role is held, can't be had or was turned
     * down before: the screen goes on with [onReady]'s work itself.
     */
    fun ensureRoleThenContinue(a: Activity, onReady: () -> Unit): Boolean = !ScreeningRole.off(a) && ScreeningRole.askForSync(a, RC_ROLE)

    /** After the role request: true when the role was granted and the sync call may go on. */
    fun afterRole(a: Activity): Boolean {
        ScreeningRole.noteResult(a)
        return ScreeningRole.held(a)
    }
}
