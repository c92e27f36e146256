/*
 * Builds the readiness checklist shown in a sheet, plus the quiz that confirms the recovery phrase
 * was backed up. items() recomputes every check each time it is called, from the session, prefs,
 * PIN lock, keyguard and global settings. passed() counts the passing checks, and show() turns
 * each check into a row. A fixable row dismisses the sheet and runs its action with the caller's
 * onChange callback. The quiz reads the stored phrase back from the vault and asks for three
 * random words. When all three are right, it records the backup as done and calls that callback.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.StringRes
import java.security.SecureRandom
import network.minutes.hardline.R
import network.minutes.hardline.hlp.WordCheck
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.SeedField
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * The readiness checklist: phrase backup (software wallets only), app PIN, device lock,
 * ADB and developer options. Items that can be fixed open the matching screen.
 */
object Checklist {

    /**
     * One checklist row: whether it passes, the string ids for its title and its fix hint, and an
     * optional action that takes the activity and a completion callback.
     */
    data class Item(
        val ok: Boolean,
        @StringRes val title: Int,
        @StringRes val fix: Int,
        /** Opens what fixes the item; null → just read it. */
        val action: ((Activity, () -> Unit) -> Unit)?,
    )

    private fun items(c: Context): List<Item> {
        val km = c.getSystemService(KeyguardManager::class.java)
        /**
         * If a global setting can't be read, the check counts as off, so the ADB and developer
         * items pass instead of breaking the list.
         */
        val adb = try { Settings.Global.getInt(c.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 } catch (_: Exception) { false }
        val dev = try { Settings.Global.getInt(c.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1 } catch (_: Exception) { false }

        return listOfNotNull(
            // Only a software wallet has a phrase to back up.
            if (!Session.isHardware()) Item(
                ok = Prefs.backupDone(c),
                title = R.string.chk_phrase, fix = R.string.chk_phrase_fix,
                // The fix is a short quiz on words of the stored phrase.
                action = { a, done -> requiz(a, done) },
            ) else null,
            Item(PinLock.isSet(c), R.string.chk_pin, R.string.chk_pin_fix, null),
            Item(km?.isDeviceSecure == true, R.string.chk_lock, R.string.chk_lock_fix,
                action = { a, _ -> try { a.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) } catch (_: Exception) {} }),
            Item(!adb, R.string.chk_adb, R.string.chk_adb_fix, null),
            Item(!dev, R.string.chk_dev, R.string.chk_dev_fix, null),
        )
    }

    /** Number of items that pass. */
    fun passed(c: Context): Int = items(c).count { it.ok }
    /**
     * This is a fixed count that mirrors items(): 4 rows without the phrase item on hardware
     * wallets, 5 otherwise. It must stay in step with the list built there.
     */
    fun total(): Int = if (Session.isHardware()) 4 else 5

    /**
     * Asks for three random words of the stored phrase and marks the backup as done once
     * all of them are right. If the phrase can't be read back, says so.
     */
    fun requiz(a: Activity, done: () -> Unit) {
        val mnemonic = try { Vault.loadMnemonic(a) } catch (_: Exception) { null }
        val words = mnemonic?.trim()?.split(Regex("\\s+"))
        // A failed load or a phrase shorter than 12 words only shows a message; no quiz is shown
        // and nothing is marked.
        if (words == null || words.size < 12) {
            Snack.show(a, a.getString(R.string.chk_quiz_unreadable))
            return
        }
        // Three word numbers at random, asked in phrase order.
        val count = 3
        val all = (1..words.size)
        // Example with 12 words: shuffling 1..12 might give 9, 2, 5 first, which sorting turns
        // into 2, 5, 9. The 12-word minimum guarantees there are at least three numbers to take.
        val asked = all.shuffled(SecureRandom()).take(count).sorted()

        val s = Sheet(a, a.getString(R.string.chk_quiz_title))
        s.note(a.getString(R.string.chk_quiz_body))

        val fields = ArrayList<EditText>()
        for (n in asked) {
            val f = Kit.field(a, a.getString(R.string.quiz_word_n, n))
            f.setSingleLine(true)
            SeedField.word(f)
            f.contentDescription = a.getString(R.string.quiz_word_n, n)
            // Fields are added in the same order as asked, so index i in given, want and wrong
            // always refers to the same word.
            fields += s.padded(f, 12)
        }
        val err = s.note(a.getString(R.string.chk_quiz_wrong), Tok.Type.BODY_S, Tok.DANGER, 8)
        err.visibility = View.GONE

        // Typing into a field clears its error mark and hides the message.
        fun watch(f: EditText) = f.addTextChangedListener(ReceivePicker.watch {
            f.setBackgroundResource(R.drawable.field_bg)
            err.visibility = View.GONE
        })
        fields.forEach { watch(it) }

        s.foot(Kit.primary(a, a.getString(R.string.chk_quiz_check)) { v ->
            val given = fields.map { it.text.toString() }
            val want = asked.map { words[it - 1] }   // asked numbers are 1-based
            // A null result shows the fill-all message and stops. Otherwise the result is read as
            // indices into fields, and each listed field gets the error background.
            val wrong = WordCheck.quiz(given, want)
                ?: run {
                    err.text = a.getString(R.string.a14_fill_all)
                    err.visibility = View.VISIBLE
                    Fx.reject(err); return@primary
                }
            wrong.forEach { fields[it].setBackgroundResource(R.drawable.field_error) }
            // Puts the wrong-answer text back, because an earlier null result may have replaced it
            // with the fill-all text.
            err.text = a.getString(R.string.chk_quiz_wrong)
            // Only a fully correct quiz persists the backup flag, closes the sheet and calls done
            // so the caller can refresh its pass count.
            if (wrong.isEmpty()) {
                Prefs.setBackupDone(a, true)
                Fx.confirm(v)
                Fx.confirmTone()
                s.dismiss()
                Snack.show(a, a.getString(R.string.chk_quiz_ok))
                done()
            } else {
                err.visibility = View.VISIBLE
                Fx.reject(err)
            }
        }, 16)
        s.show()
    }

    fun show(a: Activity, onChange: () -> Unit) {
        // onChange runs on every dismissal of this sheet, including the dismissal a row does
        // before running its action, and it is also handed to that action.
        val s: Sheet = Sheet(a, a.getString(R.string.set_checklist)).also { it.onDismiss(onChange) }
        s.note(a.getString(R.string.chk_intro))

        val rows = items(a).map { item ->
            Kit.row(a).apply {
                minimumHeight = Tok.dp(a, 64)
                setPadding(Tok.dp(a, 20), Tok.dp(a, 10), Tok.dp(a, 12), Tok.dp(a, 10))
                val col = Kit.col(a).apply {
                    addView(Kit.text(a, a.getString(item.title), Tok.Type.BODY_L, if (item.ok) Tok.MUTED else Tok.TEXT))
                    if (!item.ok) addView(
                        Kit.text(a, a.getString(item.fix), Tok.Type.BODY_S, Tok.MUTED),
                        Kit.matchWrap(2, a),
                    )
                }
                addView(col, Kit.weight())
                if (item.ok) addView(
                    Kit.text(a, a.getString(R.string.v26_done), Tok.Type.BODY_S, Tok.MUTED),
                    LinearLayout.LayoutParams(-2, -2).apply { leftMargin = Tok.dp(a, 8) },
                )
                // The spoken label joins the title, its done or to-do status and, for failing
                // items, the fix hint.
                contentDescription = a.getString(item.title) + ", " +
                    a.getString(if (item.ok) R.string.chk_done else R.string.chk_todo) +
                    if (!item.ok) ". " + a.getString(item.fix) else ""
                val act = item.action
                // Fixable items, and the phrase quiz even when it already passed.
                if (act != null && (!item.ok || item.title == R.string.chk_phrase)) {
                    setBackgroundResource(R.drawable.row_bg)
                    isClickable = true; isFocusable = true
                    // The checklist sheet is dismissed first, so the quiz sheet or the system
                    // security screen takes its place.
                    setOnClickListener { Fx.tick(it); s.dismiss(); act(a, onChange) }
                    addView(Kit.icon(a, R.drawable.ic_chevron, Tok.DIM, 16))
                }
            }
        }
        Kit.addGroup(s.body, Kit.groupList(a, rows, 52), 12)

        // Entry to the device verification screen.
        s.body.addView(
            Kit.settingsRow(a, R.drawable.ic_shield, a.getString(R.string.chk_verify)) {
                // The sheet is closed before the verification screen opens, which also triggers
                // onChange.
                s.dismiss()
                a.startActivity(Intent(a, VerifyActivity::class.java))
            },
            Kit.matchWrap(12, a),
        )
        s.show()
    }
}
