package network.minutes.hardline.ui

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.hlp.EchoReportFrame
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Help and FAQ. Each question row expands to reveal its answer; a
 * question key passed in the intent opens that question on arrival.
 *
 * Support sends nothing anywhere: the user copies the address or scans
 * the contact QR and writes with their own mail app.
 */
class HelpActivity : Activity() {

    // The disclosure chevron: the row's last child.
    private fun chevOf(col: LinearLayout): View? =
        col.getChildAt(col.childCount - 1)

    private fun faqRow(q: String, a: String, open: Boolean = false): View {
        val col = Kit.col(this)
        val answer = Kit.text(this, a, Tok.Type.BODY, Tok.MUTED).apply {
            visibility = View.GONE
            setPadding(0, Tok.dp(this@HelpActivity, 6), 0, Tok.dp(this@HelpActivity, 12))
        }
        val qRow = Kit.row(this).apply {
            // Announces the row's expanded state where the platform supports it.
            fun say(expanded: Boolean) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
            }
            minimumHeight = Tok.dp(this@HelpActivity, 56)
            addView(Kit.text(this@HelpActivity, q, Tok.Type.BODY_L), Kit.weight())
            val chev = Kit.icon(this@HelpActivity, R.drawable.ic_chevron_down,
                Tok.DIM, 16)
            addView(chev)
            // A question without its own closing mark gets ". " before the hint.
            contentDescription = q + (if (q.endsWith("?") || q.endsWith(".")) " " else ". ") +
                getString(R.string.help_expand)
            isClickable = true; isFocusable = true
            setBackgroundResource(R.drawable.row_bg)
            // Sets the initial announcement before any tap; below Android 11 (API 30) no state is
            // announced.
            say(open)
            setOnClickListener {
                Fx.tick(it)
                // The toggle reads the answer's current visibility rather than a flag, so a row
                // created open closes on its first tap.
                val willOpen = answer.visibility != View.VISIBLE
                answer.visibility = if (willOpen) View.VISIBLE else View.GONE
                chev.rotation = if (willOpen) 180f else 0f
                say(willOpen)
            }
        }
        // Inset each Q&A from the card edge.
        col.setPadding(Tok.dp(this, 20), Tok.dp(this, 4), Tok.dp(this, 20), Tok.dp(this, 4))
        col.addView(qRow)
        col.addView(answer)
        if (open) {
            answer.visibility = View.VISIBLE
            // qRow is a row whose last child is the chevron, so this flips it to the same 180
            // degrees the click handler uses for an open answer.
            chevOf(qRow)?.rotation = 180f
        }
        return col
    }

    private fun qr(col: LinearLayout, text: String, desc: String) {
        val size = Tok.dp(this, 160)
        val qr = ImageView(this).apply {
            setImageBitmap(Qr.bitmap(text, size))
            setBackgroundResource(R.drawable.qr_card)
            val pad = Tok.dp(this@HelpActivity, 10)
            setPadding(pad, pad, pad, pad)
            contentDescription = desc
        }
        // The box is the 160dp code plus 10dp padding on each side. At density 2 that is a 320px
        // bitmap in a 360px square.
        col.addView(qr, LinearLayout.LayoutParams(Tok.dp(this, 20) + size, Tok.dp(this, 20) + size).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = Tok.dp(this@HelpActivity, 12)
        })
        // The bare address beneath the code.
        col.addView(Kit.text(this, text.removePrefix("https://"), Tok.Type.BODY_S, Tok.MUTED)
            .apply { gravity = Gravity.CENTER },
            Kit.matchWrap(8, this))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val col = Page.build(this, getString(R.string.help_title))
        // The three arrays share their indices.
        val items = resources.getStringArray(R.array.help_q)
        val answers = resources.getStringArray(R.array.help_a)
        // Stable keys, matched against the intent's question key.
        val keys = resources.getStringArray(R.array.help_k)
        val wanted = intent.getStringExtra(EXTRA_QUESTION)

        // The question matching the wanted key opens expanded and is
        // scrolled to once laid out.
        var target: View? = null
        val faqRowsList = ArrayList<View>()
        for (i in items.indices) {
            // A null key opens nothing. getOrNull means a keys array shorter than the questions
            // leaves the extra questions closed instead of throwing.
            val open = wanted != null && keys.getOrNull(i) == wanted
            // A question with no matching answer gets an empty answer instead of failing.
            val fRow = faqRow(items[i], answers.getOrNull(i).orEmpty(), open)
            if (open) {
                // If several keys match, every one of them opens and the scroll goes to the last.
                target = fRow
            }
            faqRowsList.add(fRow)
        }

        // Restoring on a new phone.
        Kit.addGroup(col, Kit.groupList(this, listOf(
            Kit.settingsRow(this, R.drawable.ic_carry,
                getString(R.string.restore_new_t),
                onClick = { SettingsActivity.restoreSheet(this) })
        ), 56), 8)
        // The FAQ group comes after the restore group, so the scroll offset above includes the
        // restore group's height.
        Kit.addGroup(col, Kit.groupList(this, faqRowsList, 16), 12)
        target?.let {
            // Posting waits for layout, because the tops read below are zero until then.
            col.post {
                val scroll = col.parent as? ScrollView
                if (scroll != null) {
                    // The row's offset within its group plus the group's offset within col, less a
                    // 24dp margin, clamped at 0. For example, at density 2 a group at 400px with
                    // the row at 120px scrolls to 472px. Nothing scrolls unless col's direct
                    // parent is a ScrollView.
                    scroll.smoothScrollTo(0, maxOf(0, (it.parent as View).top + it.top - Tok.dp(this, 24)))
                }
            }
        }
        // Shown only while EchoReportFrame is enabled.
        if (EchoReportFrame.enabled) {
            Page.section(this, col, "Call-backs not arriving?")
            Page.para(this,
                col, "If call-backs never reach this phone, report it with one free call. It helps us pick a better route for your country and network.")
            col.addView(Kit.settingsRow(this, R.drawable.ic_chevron, "Report (free call)", null, false,
                    onClick = { EchoReport.show(this, 0, 0, 0, "00") }),
                Kit.matchWrap(8, this))
        }
        // Battery gets its own group: the settings sheet and the steps for
        // each phone maker, behind the same disclosure the FAQ uses.
        Page.section(this, col, "Call-backs and your phone")
        Kit.addGroup(col, Kit.groupList(this, listOf(
            Kit.settingsRow(this, R.drawable.ic_shield, "Battery settings",
                value = BatteryGuide.brand()?.label, onClick = { BatteryGuide.show(this) }),
            faqRow("Steps for each phone maker", BatteryGuide.allSteps()),
            faqRow("Abroad, or on a travel eSIM?",
                "A Callway call is an ordinary phone call, so your carrier's rate applies, including roaming. A Bitcoin send is about 2 short calls. A data-only travel eSIM cannot make calls: use a SIM with calls. If calls end after a few seconds, your SIM may be out of airtime or may not allow international calls.")
        ), 16), 8)
        // Contact by email; no mail app opens unprompted.
        Page.section(this, col, getString(R.string.help_contact_title))
        col.addView(Kit.text(this, getString(R.string.help_contact_body,
            HelpActivity.SUPPORT_EMAIL),
            Tok.Type.BODY, Tok.MUTED).apply {
            setPadding(Tok.dp(this@HelpActivity, 20), 0, Tok.dp(this@HelpActivity, 20), 0)
        }, Kit.matchWrap(6, this))
        // Tapping copies the address.
        col.addView(Kit.settingsRow(this, R.drawable.ic_copy, HelpActivity.SUPPORT_EMAIL, null, false,
            onClick = { Clip.copy(this, "Email", HelpActivity.SUPPORT_EMAIL)
                Snack.show(this, getString(R.string.help_email_copied)) }),
            Kit.matchWrap(8, this))
        qr(col, HelpActivity.CONTACT_URL,
            getString(R.string.help_contact_qr_desc))
        // Pointer to the fuller help online.
        Page.section(this, col, getString(R.string.help_more_title))
        Page.para(this,
            col, getString(R.string.help_more_body))
        qr(col, HelpActivity.HELP_URL, getString(R.string.help_qr_desc))
    }

    companion object {
        const val SUPPORT_EMAIL = "contact@callway.example"
        const val HELP_URL = "https://callway.example/help"
        const val CONTACT_URL = "https://callway.example/contact"

        // A question key from R.array.help_k; this page opens on that question.
        const val EXTRA_QUESTION = "help_q"
    }
}
