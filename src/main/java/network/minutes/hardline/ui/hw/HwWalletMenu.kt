/*
 * Shows a bottom sheet of actions for one hardware wallet, picked by its id: open it, rename it or
 * remove it. Each row dismisses the sheet before it acts. Opening starts HwWalletActivity with the
 * id in the "hw_id" extra. Renaming and removing go on to their own prompts, and removal passes
 * through a confirm sheet and then an optional PIN check. The caller's onChange runs after a
 * rename or after a delete that Wallets reports as done.
 */
package network.minutes.hardline.ui.hw

import android.app.Activity
import android.content.Intent
import network.minutes.hardline.R
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.AccountNames
import network.minutes.hardline.ui.AccountSheet
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Menu for a single hardware wallet: open it, rename it, remove it.
 */
object HwWalletMenu {

    fun show(a: Activity, id: Int, onChange: () -> Unit) {
        val name = Wallets.displayName(a, id)
        val sheet = Sheet(a, name)
        val body = sheet.body

        Kit.addGroup(body, Kit.groupList(a, arrayListOf(
            Kit.settingsRow(a, R.drawable.ic_usb, a.getString(R.string.hw_d_title, name),
                onClick = { sheet.dismiss()
                    a.startActivity(Intent(a, HwWalletActivity::class.java)
                        .putExtra("hw_id", id)) }),
            Kit.settingsRow(a, R.drawable.ic_pen, a.getString(R.string.hw_d_rename),
                chevron = false,
                onClick = { sheet.dismiss(); showRename(a, id, onChange) }),
            Kit.settingsRow(a, R.drawable.ic_wipe, a.getString(R.string.hw_d_remove),
                chevron = false,
                labelColor = Tok.DANGER,
                onClick = { sheet.dismiss(); remove(a, id, onChange) })
        ), 56), 4)

        sheet.show()
    }

    private fun showRename(a: Activity, id: Int, onChange: () -> Unit) {
        // Seed with the current name so a small edit doesn't mean retyping it.
        val current = Wallets.list(a).firstOrNull { it.id == id }?.name ?: ""
        // The callback gets the typed name. An id that is not in the list seeds the prompt with an
        // empty name.
        AccountNames.ask(a, a.getString(R.string.hw_d_rename), current,
            a.getString(R.string.hw_c_name_hint)) { typed ->
            Wallets.rename(a, id, typed)
            // onChange runs whatever Wallets.rename did with the name.
            onChange()
        }
    }

    /** Asks for confirmation, then removes the hardware wallet. */
    fun remove(a: Activity, id: Int, onChange: () -> Unit) {
        val name = Wallets.displayName(a, id)
        // A missing vendor reaches HwVendor.label as an empty string, not null.
        val vendor = HwVendor.label(Wallets.vendorOf(a, id) ?: "")
        val body = a.getString(R.string.hw_d_remove_b, name, vendor)
        Sheet.confirm(a, a.getString(R.string.hw_d_remove_q, name), body,
            a.getString(R.string.hw_d_remove), destructive = true) {
            // The name read above is passed on, so the snack after deletion can still show it.
            removeNow(a, id, name, onChange)
        }
    }

    private fun removeNow(a: Activity, id: Int, name: String, onChange: () -> Unit) {
        fun run() {
            // This is read before the delete, so it shows whether the wallet was active when the
            // removal began.
            val wasActive = Wallets.active(a) == id
            // The switch, the snack and onChange happen only when delete returns true. On false
            // the user sees nothing.
            if (Wallets.delete(a, id)) {
                // The removed wallet was the active one: switch to the last seed wallet.
                if (wasActive) AccountSheet.toWallet(a, Wallets.lastPhrase(a))
                Snack.show(a, a.getString(R.string.hw_d_removed, name))
                onChange()
            }
        }
        // When a PIN is set, the removal sits behind it.
        if (PinLock.isSet(a)) PinCheck.ask(a, a.getString(R.string.hw_d_remove),
            a.getString(R.string.wallet_delete_pin)) { run() }
        else run()
    }
}
