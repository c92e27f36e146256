package network.minutes.hardline.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import network.minutes.hardline.BuildConfig
import network.minutes.hardline.R
import network.minutes.hardline.store.Notices
import network.minutes.hardline.store.Vault
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * Update prompt: an "update available" row on Home plus a detail sheet with a QR
 * code pointing at the wallet page, and the one-time "what's new" sheet on the
 * first open of a fresh version.
 */
object UpdateUi {

    // "<version>-<suffix>" -> "<version> beta". One place to rename the channel for release.
    const val BETA = true
    fun label(name: String) = if (BETA) "$name beta" else name
    /**
     * Drops everything from the first "-" on, so "1.2-x" becomes "1.2"; a name without "-" is kept
     * whole.
     */
    fun ownName() = BuildConfig.VERSION_NAME.substringBefore("-")
    fun ownLabel() = if (BETA) "${ownName()} beta" else ownName()

    // Destination shown as a QR code in the update sheet.
    const val WALLET_URL = "https://wallet-downloads.example/wallet"

    fun homeRow(a: Activity): View? {
        // No row at all when Notices.available gives null, so callers must handle a missing view.
        val latest = Notices.available(a) ?: return null
        val txt = if (Notices.outdated(a))
            a.getString(R.string.upd_old_home, label(latest))
        else a.getString(R.string.upd_home, label(latest))
        return Kit.settingsRow(a, R.drawable.ic_info, txt,
            a.getString(R.string.upd_home_go)) { updateSheet(a) }
    }

    fun updateSheet(a: Activity) {
        // Same guard as homeRow: with nothing available, tapping the row opens no sheet.
        val latest = Notices.available(a) ?: return
        val s = Sheet(a, a.getString(R.string.upd_sheet_t, label(latest)))
        if (Notices.outdated(a)) s.note(a.getString(R.string.upd_sheet_old, label(latest)), Tok.Type.BODY, Tok.TEXT)
        s.note(a.getString(R.string.upd_sheet_b), Tok.Type.BODY, Tok.MUTED, 8)
        // Centered QR at a fixed size, with the destination host printed under it.
        val px = Tok.dp(a, 180)
        val qrView = android.widget.ImageView(a).apply {
            setBackgroundResource(R.drawable.qr_card)
            val p = Tok.dp(a, 10); setPadding(p, p, p, p)
            // If QR encoding throws, the card shows only its background and the sheet still opens.
            try { setImageBitmap(Qr.bitmap(WALLET_URL, px)) } catch (e: Exception) {}
            contentDescription = "QR code for " + WALLET_URL.removePrefix("https://")
        }
        s.padded(LinearLayout(a).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The extra 20dp is the 10dp padding on each side, so the image keeps px per side. At
            // 180dp that makes a 200dp card.
            addView(qrView, LinearLayout.LayoutParams(px + Tok.dp(a, 20), px + Tok.dp(a, 20)))
        }, 16)
        s.padded(Kit.text(a, WALLET_URL.removePrefix("https://"), Tok.Type.BODY_S, Tok.MUTED)
            .apply { gravity = Gravity.CENTER }, 8)
        s.foot(Kit.primary(a, a.getString(R.string.close)) { s.dismiss() }, 20)
        s.show()
    }

    // One-shot per version. Posted to the decor view so the sheet opens after
    // layout, and skipped if the activity is finishing by then. A failed vault
    // probe counts as "no vault".
    fun whatsNewOnce(a: Activity) {
        val hasVault = try { Vault.exists(a) } catch (e: Exception) { false }
        if (Notices.takeWhatsNew(a, hasVault))
            a.window.decorView.post { if (!a.isFinishing) whatsNew(a) }
    }

    fun whatsNew(a: Activity) {
        val s = Sheet(a, a.getString(R.string.wn_title, ownLabel()))
        // Line spacing is 4 for the first entry and 12 for the rest. An empty array gives a sheet
        // with only the title and button.
        a.resources.getStringArray(R.array.whats_new_0939).forEachIndexed { i, line ->
            s.note(line, Tok.Type.BODY, Tok.MUTED, if (i == 0) 4 else 12)
        }
        s.foot(Kit.primary(a, a.getString(R.string.wn_ok)) { s.dismiss() }, 20)
        s.show()
    }
}
