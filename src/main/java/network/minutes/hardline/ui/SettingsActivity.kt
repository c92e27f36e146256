/*
 * The page is rebuilt from stored values by render, which every onResume calls. render clears the
 * body and adds titled groups of rows. Each row reads its preference when drawn, and each tap
 * either writes a preference, opens another activity, or opens a sheet whose callback calls render
 * again. Rows tied to the phone's own key or recovery words are left out for a hardware session.
 * Rows that depend on a PIN appear only once one is set. The numbers refresh records a request
 * token and a pending full-state wait, then shows an echo panel while that wait is the current
 * one.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.security.SecureRandom
import java.util.Locale

import network.minutes.hardline.R
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.store.History
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.ui.kit.Bio
import network.minutes.hardline.ui.kit.CodesFirst
import network.minutes.hardline.ui.kit.EchoPanel
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.UiPrefs
import network.minutes.hardline.ui.phone.PhoneRole
import network.minutes.hardline.ui.swap.TokenPermissions

/**
 * Settings (the bottom bar's More tab): security, preferences, calls, data, advanced and
 * transparency groups. Every row works on a stored preference or opens the screen or sheet that
 * owns it; the page is rebuilt on each resume, so values changed elsewhere show at once.
 */
class SettingsActivity : Activity() {

    /**
     * This is only assigned after the lock check passes in onCreate, so it can still be
     * uninitialised when onResume runs.
     */
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bounced start returns before the layout is set, which leaves body unset; the check in
        // onResume depends on this.
        if (LockGuard.bounced(this)) return
        setContentView(R.layout.activity_settings)
        Edge.fit(this)
        // This lights the More tab and wires the other four tabs to their screens.
        Nav.bind(this, R.id.t_more)
        findViewById<TextView>(R.id.settingsHead).apply {
            Tok.style(this, Tok.Type.HEADLINE)
            text = getString(R.string.settings_title)
            isAccessibilityHeading = true
        }
        body = findViewById(R.id.settingsBody)
    }

    override fun onResume() {
        super.onResume()
        // render is skipped on a bounced start, because body was never assigned.
        if (::body.isInitialized) render()
    }

    private fun render() {
        // Every group is rebuilt from scratch, so nothing from the last pass survives into this
        // one.
        body.removeAllViews()
        val hw = Session.isHardware()
        val pinSet = PinLock.isSet(this)

        // listOfNotNull drops the rows that were left out as null, so the group holds only the
        // rows offered for this wallet and PIN state.
        group(R.string.set_group_security, listOfNotNull(
            Kit.settingsRow(this, R.drawable.ic_shield, getString(R.string.set_autolock),
                lockLabel(Prefs.lockAfterMs(this))) { autolockSheet() },
            // Biometrics stand in for the PIN, so they are offered only with a PIN to fall back to.
            if (pinSet && Bio.available(this)) Kit.switchRow(this, R.drawable.ic_eye,
                getString(R.string.set_bio), getString(R.string.set_bio_sub), Prefs.bioUnlock(this)) { sw, on ->
                if (!on) Prefs.setBioUnlock(this, false)
                // Turning it on takes one good match, so a sensor that never matches can't lock you out.
                else Bio.prompt(this, getString(R.string.set_bio),
                    { Prefs.setBioUnlock(this, true) }, { sw.isChecked = false })
            } else null,
            Kit.settingsRow(this, R.drawable.ic_key, getString(R.string.set_pin)) { changePin() },
            if (pinSet) Kit.switchRow(this, R.drawable.ic_call, getString(R.string.set_pin_send),
                getString(R.string.set_pin_send_sub), Prefs.pinBeforeSend(this)) { _, on ->
                Prefs.setPinBeforeSend(this, on)
            } else null,
            // A hardware wallet keeps its words on the device.
            if (!hw) Kit.settingsRow(this, R.drawable.ic_pen, getString(R.string.set_phrase),
                getString(if (Prefs.backupDone(this)) R.string.set_phrase_done else R.string.set_phrase_todo)) {
                startActivity(Intent(this, BackupActivity::class.java))
            } else null,
            Kit.settingsRow(this, R.drawable.ic_check, getString(R.string.set_checklist),
                getString(R.string.set_checklist_value, Checklist.passed(this), Checklist.total())) {
                // The callback re-renders the page so the checklist row's passed count is current
                // when the sheet is done.
                Checklist.show(this) { render() }
            },
            // The hidden wallet opens with a passphrase over the words, which a hardware wallet keeps.
            if (!hw) Kit.switchRow(this, R.drawable.ic_eye_off, getString(R.string.s14_hidden_link),
                getString(R.string.s14_hidden_link_sub), Prefs.hiddenLink(this)) { _, on -> Prefs.setHiddenLink(this, on) }
            else null,
        ))

        group(R.string.set_group_prefs, listOf(
            Kit.settingsRow(this, R.drawable.ic_eye, getString(R.string.set_theme),
                themeLabel(UiPrefs.theme(this))) { themeSheet() },
            Kit.switchRow(this, R.drawable.ic_dialpad, getString(R.string.set_haptics),
                getString(R.string.set_haptics_sub), Prefs.feedback(this)) { _, on -> Prefs.setFeedback(this, on) },
            Kit.switchRow(this, R.drawable.ic_eye_off, getString(R.string.set_hide_bal),
                getString(R.string.set_hide_bal_sub), UiPrefs.hideBalances(this)) { _, on ->
                UiPrefs.setHideBalances(this, on)
            },
        ))

        // The recommended pool is a region code. Locale("", pool).displayCountry turns it into a
        // country name, and a blank name falls back to the raw code.
        val pool = DialPlan.recommended(this)
        group(R.string.set_group_calls, listOfNotNull(
            Kit.settingsRow(this, R.drawable.ic_globe, getString(R.string.set_lines),
                Locale("", pool).displayCountry.ifBlank { pool }) {
                startActivity(Intent(this, CoverageActivity::class.java))
            },
            Kit.switchRow(this, R.drawable.ic_frames, getString(R.string.set_compact),
                getString(R.string.set_compact_sub), Prefs.trp2Compact(this)) { _, on -> Prefs.setTrp2Compact(this, on) },
            Kit.settingsRow(this, R.drawable.ic_credit, getString(R.string.set_credit),
                if (Prefs.creditAdded(this)) getString(R.string.set_credit_value) else null) {
                startActivity(Intent(this, CreditActivity::class.java))
            },
            if (PhoneRole.available(this)) Kit.settingsRow(this, R.drawable.ic_dialpad, "Phone app") { PhoneRole.open(this) }
            else null,
            Kit.settingsRow(this, R.drawable.ic_call, getString(R.string.mynum_title), MyNumber.label(this)) {
                // The number's label is read only while rendering, so the edit callback re-renders
                // to show the new value.
                MyNumber.edit(this) { render() }
            },
            Kit.switchRow(this, R.drawable.ic_scan, getString(R.string.c36_setting_t),
                getString(R.string.c36_setting_s), CodesFirst.on(this)) { _, on -> EchoStreak.setCodesFirst(this, on) },
        ))

        group(R.string.set_group_data, listOf(
            Kit.settingsRow(this, R.drawable.ic_carry, getString(R.string.set_accounts)) {
                AccountSheet.show(this) { render() }
            },
            Kit.settingsRow(this, R.drawable.ic_t_receive, getString(R.string.l_addresses_x_t)) {
                startActivity(Intent(this, AddressesActivity::class.java))
            },
            Kit.settingsRow(this, R.drawable.ic_pen, getString(R.string.book_title)) {
                startActivity(Intent(this, AddressBookActivity::class.java))
            },
        ))

        // The line's numbers and sync codes serve every wallet; token permissions and contract
        // calls sign with the phone's own key.
        val trusted = DialPlan.trustedVersion(this) > DialPlan.bundledVersion(this)
        // Only the first three rows of the advanced group are offered to a hardware session. Token
        // permissions and the developer switch are appended only for other sessions, and the
        // contract-call row is added only while developer tools are on.
        group(R.string.set_group_advanced, listOf(
            Kit.settingsRow(this, R.drawable.ic_globe, getString(R.string.dp_refresh), getString(R.string.dp_version,
                DialPlan.heldVersion(this), getString(if (trusted) R.string.dp_current else R.string.dp_builtin))) {
                // The refresh runs only after the confirm sheet's action button is tapped.
                Sheet.confirm(this, getString(R.string.dp_refresh), getString(R.string.dp_confirm),
                    getString(R.string.dp_go)) { refreshNumbers() }
            },
            Kit.settingsRow(this, R.drawable.ic_wipe, getString(R.string.dp35_reset)) {
                Sheet.confirm(this, getString(R.string.dp35_reset), getString(R.string.dp35_reset_body),
                    getString(R.string.dp35_reset_go)) {
                    // Resetting discards any newer held numbers. The page is then re-rendered so
                    // the version row shows the value held after the reset.
                    DialPlan.resetToBuiltIn(this); Snack.show(this, getString(R.string.dp35_reset_done)); render()
                }
            },
            Kit.settingsRow(this, R.drawable.ic_sync, getString(R.string.s14_sync)) { SyncPicker.show(this) },
        ) + if (hw) emptyList() else listOfNotNull(
            Kit.settingsRow(this, R.drawable.ic_shield, getString(R.string.set_token_perms),
                getString(R.string.set_token_perms_sub)) { TokenPermissions.show(this) },
            Kit.switchRow(this, R.drawable.ic_code, getString(R.string.set_dev_tools),
                getString(R.string.set_dev_tools_sub), SwapStore.devTools(this)) { _, on ->
                SwapStore.setDevTools(this, on)
                if (on) Snack.show(this, getString(R.string.set_dev_tools_note))
                // Re-rendering after the toggle adds or removes the contract-call row that depends
                // on this switch.
                render()
            },
            if (SwapStore.devTools(this)) Kit.settingsRow(this, R.drawable.ic_code,
                getString(R.string.set_contract), getString(R.string.set_contract_sub)) {
                startActivity(Intent(this, ContractCallActivity::class.java))
            } else null,
        ))
        // The wait for the line's numbers, while it is the last full sync asked for.
        if (EchoWait.fullSync(this).chainCode == "94") body.addView(EchoPanel(this, { it.chainCode == "94" }, emptyList(),
            onAgain = { refreshNumbers() }).apply {
            // doneCopy is read when the panel finishes, so it reads the held version at that
            // moment rather than the one from this render.
            doneCopy = { getString(R.string.dp_done) to getString(R.string.dp_version, DialPlan.heldVersion(context),
                getString(R.string.dp_current)) }
        }, Kit.matchWrap(16, this))

        group(R.string.set_group_transparency, listOf(
            Kit.settingsRow(this, R.drawable.ic_info, getString(R.string.about_title)) {
                startActivity(Intent(this, AboutActivity::class.java))
            },
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan for SyncPicker's request code that carries a "qr" string is
        // passed on; every other result is ignored.
        if (requestCode == SyncPicker.RC_SCAN && resultCode == RESULT_OK) data?.getStringExtra("qr")?.let { SyncPicker.handleScan(this, it) }
    }

    /**
     * Asks the line for the recommended country's numbers: a fresh request token, which the signed
     * reply must cover, and the full-state wait the reply's series (format 4) comes back on.
     */
    private fun refreshNumbers() {
        // If an echo wait is already running, nothing is placed and no token is made.
        if (EchoWait.refuseIfBusy(this)) return
        val country = DialPlan.recommended(this)
        // nextInt(100_000_000) gives 0 to 99,999,999, padded to eight digits; for example, 42
        // becomes "00000042".
        val token = "%08d".format(SecureRandom().nextInt(100_000_000))
        val line = DialPlan.requestLine(this)
        // The token, the pending full-state wait under "94", the history entry and the snack are
        // all set inside the block passed to place, not before it.
        EchoRetry.place(this, EchoRetry.Kind.FULL_SYNC, line, DialPlan.requestFrame(this, country, token)) {
            Prefs.setDialPlanRequest(this, token)
            Prefs.setPendingFullFlash(this, "94", country, FlashCliCodec.FLASH2_FMT_DIALPLAN)
            History.addSync(this, getString(R.string.dp_refresh), country, line)
            Snack.show(this, getString(R.string.dp_requested))
            // Re-rendering lets the page pick up the state recorded just above.
            render()
        }
    }

    /**
     * Each group is a section title followed by its rows as a single grouped list, appended in
     * call order.
     */
    private fun group(title: Int, rows: List<View>) {
        body.addView(Kit.section(this, getString(title)))
        Kit.addGroup(body, Kit.groupList(this, rows))
    }

    /**
     * A stored delay that matches no choice shows the lock_90s label; for example, 60_000 is
     * labelled as 90 seconds.
     */
    private fun lockLabel(ms: Long): String = getString(LOCK_CHOICES.firstOrNull { it.first == ms }?.second
        ?: R.string.lock_90s)

    /**
     * An unknown theme key is labelled as the dark theme.
     */
    private fun themeLabel(theme: String): String = getString(THEMES.firstOrNull { it.first == theme }?.second
        ?: R.string.theme_dark)

    private fun autolockSheet() {
        val current = Prefs.lockAfterMs(this)
        choose(getString(R.string.set_autolock), getString(R.string.lock_note),
            LOCK_CHOICES.map { (ms, label) -> Triple(ms.toString(), getString(label), ms == current) }) {
            Prefs.setLockAfterMs(this, it.toLong())
        }
    }

    private fun themeSheet() {
        val current = UiPrefs.theme(this)
        choose(getString(R.string.set_theme), null,
            THEMES.map { (key, label) -> Triple(key, getString(label), key == current) }) {
            UiPrefs.setTheme(this, it)
        }
    }

    /** A sheet of options, the current one ticked; a tap stores the choice and closes it. */
    private fun choose(title: String, note: String?, options: List<Triple<String, String, Boolean>>,
                       onPick: (String) -> Unit) {
        // A tap dismisses the sheet, stores the value through onPick, then re-renders so the row
        // that opened the sheet shows the new label.
        val s = Sheet(this, title)
        if (note != null) s.note(note)
        Kit.addGroup(s.body, Kit.groupList(this, options.map { (value, label, on) ->
            Kit.settingsRow(this, if (on) R.drawable.ic_check else null, label, chevron = false,
                emoji = !on, selected = on) { s.dismiss(); onPick(value); render() }
        }), 12)
        s.show()
    }

    /** The PIN is changed only after the current one is given; a first PIN needs none. */
    private fun changePin() {
        // With a PIN already set, the new-PIN sheet opens only from PinCheck's success callback.
        if (PinLock.isSet(this)) PinCheck.ask(this, getString(R.string.set_pin),
            getString(R.string.s14_pin_note)) { newPin() }
        else newPin()
    }

    private fun newPin() {
        val s = Sheet(this, getString(R.string.a14_pin_new_title))
        val type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Both fields share the numeric password input type, so the digits are masked.
        val pin1 = s.padded(Kit.field(this, getString(R.string.a14_pin1), false, type), 16)
        val pin2 = s.padded(Kit.field(this, getString(R.string.a14_pin2), false, type), 12)
        val msg = s.error()
        // Typing again clears the error.
        listOf(pin1, pin2).forEach { it.addTextChangedListener(ReceivePicker.watch { _ -> Kit.fieldError(pin2, msg, null) }) }
        s.foot(Kit.primary(this, getString(R.string.a14_pin_set)) {
            val err = pinError(pin1.text.toString(), pin2.text.toString())
            // On a bad entry only the repeat field is cleared and marked; the first PIN stays as
            // typed.
            if (err != null) { pin2.setText(""); Kit.fieldError(pin2, msg, getString(err)); Fx.reject(msg) }
            else {
                // The PIN is stored only once pinError returns null. The re-render then shows the
                // biometric and PIN-before-send rows that need a PIN.
                PinLock.set(this, pin1.text.toString())
                s.dismiss(); render()
            }
        }, 20)
        s.show()
    }

    /** The message for a new PIN and its repeat, or null when it can be set: 4 to 12 digits. */
    private fun pinError(p1: String, p2: String): Int? = when {
        // Length and digits are checked before the match. A non-digit such as "12a4" fails here
        // even when both entries agree, while "1234" against "1235" reaches the mismatch message.
        p1.length !in 4..12 || !p1.all { it.isDigit() } -> R.string.a14_pin_len
        p1 != p2 -> R.string.a14_pin_mismatch
        else -> null
    }

    companion object {
        /** The auto-lock choices: how long the app may sit in the background before it relocks. */
        private val LOCK_CHOICES = listOf(0L to R.string.lock_immediate, 30_000L to R.string.lock_30s,
            90_000L to R.string.lock_90s, 300_000L to R.string.lock_5m)
        /**
         * The first item of each pair is the key that UiPrefs stores and that themeLabel matches
         * against.
         */
        private val THEMES = listOf("dark" to R.string.theme_dark, "light" to R.string.theme_light,
            "system" to R.string.theme_system)

        /** How to move the wallet to a new phone: its recovery phrase restores it there. */
        fun restoreSheet(a: Activity) {
            val s = Sheet(a, a.getString(R.string.restore_new_t))
            s.note(a.getString(R.string.restore_new_b), Tok.Type.BODY, Tok.MUTED)
            // The phrase button appears only for a non-hardware session; the close button below is
            // always added.
            if (!Session.isHardware()) s.foot(Kit.primary(a, a.getString(R.string.set_phrase)) {
                s.dismiss(); a.startActivity(Intent(a, BackupActivity::class.java))
            }, 20)
            s.foot(Kit.textButton(a, a.getString(R.string.close), Tok.MUTED) { s.dismiss() }, 4, 48)
            s.show()
        }
    }
}
