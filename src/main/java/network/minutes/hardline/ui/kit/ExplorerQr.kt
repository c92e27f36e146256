package network.minutes.hardline.ui.kit

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import network.minutes.hardline.hlp.Explorers

/**
 * A QR code of the transaction's page on a block explorer, to open on another device, with the
 * address under it. Null when the network has no explorer or there is no transaction id.
 */
object ExplorerQr {

    fun view(a: Activity, network: String?, txid: String?, centered: Boolean = false): View? {
        val url = Explorers.txUrl(network, txid) ?: return null
        val size = Tok.dp(a, 180)
        return Kit.col(a).apply {
            if (centered) gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(a).apply {
                setImageBitmap(Qr.bitmap(url, size))
                contentDescription = "QR code of the transaction on the explorer"
            }, LinearLayout.LayoutParams(size, size))
            addView(Kit.text(a, "Scan to see it on the explorer: $url", Tok.Type.CAPTION, Tok.MUTED).apply {
                if (centered) gravity = Gravity.CENTER_HORIZONTAL
            }, Kit.matchWrap(8, a))
        }
    }
}
