package network.minutes.hardline.ui

import android.app.Activity
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * Holds an EVM nonce slot while a placed call carries the transaction that uses it: the slot is
 * recorded as sent for this wallet on that chain, and ScreeningService clears it when the line's
 * outcome (included, nonce fixed, no credit) comes back.
 */
object NonceGate {

    /** Records [nonce] on [chainId] as placed by this wallet. No open wallet, nothing recorded. */
    fun recordPlaced(a: Activity, chainId: Long, nonce: Long) {
        val owner = Session.address ?: Prefs.address(a) ?: return
        Prefs.setPendingSent(a, chainId, owner, nonce)
    }
}
