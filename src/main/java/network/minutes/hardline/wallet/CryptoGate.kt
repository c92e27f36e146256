package network.minutes.hardline.wallet

import android.content.ClipboardManager
import android.content.Context
import network.minutes.hardline.hlp.PaymentUri

/** What the clipboard offers as a payee. */
object CryptoGate {

    /** The clipboard's text, or null when it holds none. */
    fun clipboard(ctx: Context): String? =
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()

    /** The address the clipboard holds, taken out of a payment code when it is one; null when none reads. */
    fun clipboardSuggestion(ctx: Context): String? =
        clipboard(ctx)?.let { PaymentUri.parse(it) }?.takeIf { it.error == null }?.payee?.ifEmpty { null }
}
