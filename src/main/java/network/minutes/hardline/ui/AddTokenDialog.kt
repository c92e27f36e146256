/*
 * Collects a token's network, contract, symbol and decimals on one sheet and saves them only when
 * all pass. The network row is rebuilt in place each time the picker returns, so the chosen chain
 * shows without redrawing the sheet. The Add tap checks the fields in a fixed order and shows the
 * first problem in the sheet's error line. When there is no problem it stores one CustomTokens.T,
 * closes the sheet and calls onAdded so the caller can refresh.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.text.InputType
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Adds your own ERC-20 token: its network, contract address, symbol and decimals. The phone has
 * no internet, so what the contract says of itself can't be read: the owner types it, and a
 * contract that isn't a valid address is refused before anything is saved.
 */
object AddTokenDialog {

    fun show(a: Activity, onAdded: () -> Unit) {
        val sheet = Sheet(a, a.getString(R.string.home_add_token))
        sheet.note("Paste the token's contract address and type its symbol and decimals as the token's own site gives them. This phone has no internet, so it can't look them up.", Tok.Type.BODY_S, Tok.MUTED, 0)
        // Starts on the chain with id 1, or on the first known chain when that id is absent.
        var chain = EvmChains.byId(1L) ?: EvmChains.ALL.first()
        // lateinit because netRow's click handler refers to net, and net can only be assigned
        // after netRow has returned.
        lateinit var net: LinearLayout
        fun netRow(): LinearLayout = Kit.settingsRow(a, null, a.getString(R.string.tx_network), chain.name) {
            NetworkPicker.show(a, a.getString(R.string.tx_network), EvmChains.ALL, chain.chainId) { c ->
                chain = c
                // The current row is swapped for a fresh one at the same index, so the new chain's
                // name shows in the same place.
                val i = sheet.body.indexOfChild(net)
                sheet.body.removeView(net); net = netRow(); sheet.body.addView(net, i)
            }
        }
        net = netRow()
        sheet.body.addView(net, Kit.matchWrap(12, a))
        val contract = sheet.padded(Kit.field(a, "Contract address (0x…)", mono = true).apply { isSingleLine = true }, 8)
        val symbol = sheet.padded(Kit.field(a, "Symbol, like USDT").apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }, 12)
        val decimals = sheet.padded(Kit.field(a, "Decimals", inputType = InputType.TYPE_CLASS_NUMBER)
            .apply { isSingleLine = true; setText("18") }, 12)
        val error = sheet.error()
        sheet.foot(Kit.primary(a, "Add token") {
            val addr = contract.text.toString().trim()
            val sym = symbol.text.toString().trim().uppercase()
            val dec = decimals.text.toString().trim().toIntOrNull()
            // Only the first failing check is reported. For example, a valid address that is
            // already listed for this chain reports the duplicate even when the symbol is still
            // empty.
            val problem = when {
                !Hlp.isValidEvm(addr) -> "That isn't a contract address. It starts with 0x and has 40 more letters and digits."
                TokenRegistry.find(chain.chainId, addr) != null ||
                    CustomTokens.list(a).any { it.chainId == chain.chainId && it.contract.equals(addr, true) } ->
                    "This token is already in your list."
                // The symbol has already been trimmed and uppercased, so "usdt" is checked and
                // saved as "USDT"; twelve or more characters are refused.
                sym.isEmpty() || sym.length > 11 -> "Type the token's symbol, up to 11 letters."
                // "18" passes. "1.5" or "abc" give null from toIntOrNull, and 37 or -1 fall
                // outside the range; all three are refused.
                dec == null || dec !in 0..36 -> "Decimals is a whole number from 0 to 36."
                else -> null
            }
            // return@primary leaves the tap handler without saving, so the sheet stays open for
            // another try.
            if (problem != null) { Kit.fieldError(null, error, problem); Fx.reject(error); return@primary }
            // dec is non-null here because the decimals check above catches null. The symbol is
            // stored as both the token's name and its symbol.
            CustomTokens.add(a, CustomTokens.T(sym, sym, chain.chainId, addr, dec!!))
            sheet.dismiss()
            Snack.show(a, "$sym on ${chain.name} added", Snack.Kind.SUCCESS)
            onAdded()
        }, 20)
        sheet.foot(Kit.textButton(a, a.getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }
}
