/*
 * Runs the ceremony as one screen whose panels in steps are switched by show, so only the current
 * panel is visible. Create goes generate, startQuiz, checkQuiz (or the skip), seal, then setPin
 * and finishCeremony. Restore goes buildRestoreGrid, restore, restored (or resetTo for a reset),
 * then the same PIN panel. The words live in the mnemonic field from generation or restore until
 * finishCeremony hands them to Accounts.open and blanks the field. The extras, read afresh on each
 * access, pick both the first panel and whether slot 1, a new slot or the active slot receives the
 * words.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.hlp.WordCheck
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.SetupFlags
import network.minutes.hardline.store.Vault
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.Bio
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.SecretWords
import network.minutes.hardline.ui.kit.SeedField
import network.minutes.hardline.ui.kit.Sheet
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The install ceremony: make a new wallet (the phone's randomness, optionally mixed with or
 * replaced by dice rolls), show its words, quiz a few of them, set a PIN; or restore a wallet from
 * its 12 or 24 words. A first wallet goes to slot 1 and onboarding follows (permissions, then the
 * walkthrough, then Home); extra add_wallet = create|restore adds a further wallet (no PIN step);
 * [EXTRA_RESET] restores the words of the wallet on this phone to set a new PIN.
 */
class CeremonyActivity : Activity() {
    companion object {
        const val EXTRA_ADD = "add_wallet"
        const val EXTRA_RESET = "reset"
        /** Dice rolls that carry 128 bits on their own (each roll holds log2(6) ≈ 2.58 bits). */
        const val DICE_ONLY_MIN = 50
    }

    /**
     * The order matters only for reading; show hides every listed panel but the one asked for.
     */
    private val steps = listOf(R.id.step0, R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5, R.id.stepR)
    private var mnemonic = ""
    /**
     * One-based word positions chosen by startQuiz, in ascending order.
     */
    private var asked = listOf<Int>()
    /**
     * Kept so reopening the restore panel rebuilds the grid at the size last chosen, 12 or 24.
     */
    private var restoreCount = 12
    private val restoreFields = ArrayList<EditText>()
    private lateinit var bip39: List<String>
    private val adding get() = intent.getStringExtra(EXTRA_ADD)
    private val resetting get() = intent.getBooleanExtra(EXTRA_RESET, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceremony)
        Edge.fit(this)
        bip39 = resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()
        SecretWords.sensitive(findViewById(R.id.words))

        findViewById<Button>(R.id.createnew).setOnClickListener { Fx.tick(it); show(R.id.step1) }
        findViewById<Button>(R.id.chooserestore).setOnClickListener { Fx.tick(it); openRestore() }
        findViewById<View>(R.id.step1back).setOnClickListener { show(R.id.step0) }
        // Toggles the advanced box and swaps the link's label between its show and hide strings.
        findViewById<View>(R.id.advanced).setOnClickListener {
            val box = findViewById<View>(R.id.advbox)
            val on = box.visibility != View.VISIBLE
            box.visibility = if (on) View.VISIBLE else View.GONE
            (it as TextView).text = getString(if (on) R.string.a14_advanced_hide else R.string.a14_advanced)
        }
        val dice = findViewById<EditText>(R.id.dice)
        // Shows how many usable rolls are typed; other characters are not counted.
        dice.addTextChangedListener(ReceivePicker.watch { s ->
            findViewById<TextView>(R.id.dicecount).text = getString(R.string.l_ceremony_dicecount_t, rolls(s).length)
        })
        findViewById<Button>(R.id.generate).setOnClickListener { Fx.tick(it); generate() }
        findViewById<Button>(R.id.next).setOnClickListener { Fx.tick(it); startQuiz() }
        findViewById<View>(R.id.wordslater).setOnClickListener {
            // Skipping the quiz still seals the words; only the backup flag differs from a passed
            // quiz.
            Sheet.confirm(this, getString(R.string.a14_skip_title), getString(R.string.a14_skip_body),
                getString(R.string.a14_skip_yes), cancel = getString(R.string.a14_skip_no)) {
                seal()
                Prefs.setBackupSkipped(this, true)
            }
        }
        findViewById<Button>(R.id.done).setOnClickListener { Fx.tick(it); checkQuiz() }
        findViewById<Button>(R.id.setpin).setOnClickListener { Fx.tick(it); setPin() }
        // Skipping the PIN jumps straight to the final panel without calling PinLock.
        findViewById<View>(R.id.skippin).setOnClickListener {
            Sheet.confirm(this, getString(R.string.a14_pin_skip_title), getString(R.string.a14_pin_skip_body),
                getString(R.string.a14_pin_skip_yes), cancel = getString(R.string.a14_pin_skip_no)) { show(R.id.step5) }
        }
        findViewById<Button>(R.id.sealplain).setOnClickListener { Fx.tick(it); finishCeremony() }
        findViewById<CheckBox>(R.id.restore24).setOnCheckedChangeListener { _, on -> buildRestoreGrid(if (on) 24 else 12) }
        findViewById<View>(R.id.restorehidden).setOnClickListener {
            val p = findViewById<View>(R.id.restorepass)
            p.visibility = if (p.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        SeedField.passphrase(findViewById(R.id.restorepass))
        findViewById<Button>(R.id.dorestore).setOnClickListener { Fx.tick(it); restore() }
        // A screen opened directly on restore has no first panel to go back to, so it closes
        // instead.
        findViewById<View>(R.id.restoreback).setOnClickListener {
            if (adding != null || resetting) finish() else show(R.id.step0)
        }
        when {
            resetting || adding == "restore" -> openRestore()
            adding == "create" -> show(R.id.step1)
            else -> show(R.id.step0)
        }
    }

    private fun show(step: Int) {
        for (s in steps) findViewById<View>(s).visibility = if (s == step) View.VISIBLE else View.GONE
        // Scrolls the container two levels above the panels to the top, so a new panel does not
        // open scrolled halfway down.
        findViewById<View>(R.id.step0).parent?.let { (it.parent as? View)?.scrollTo(0, 0) }
    }

    /**
     * Keeps only the digits 1 to 6, so "1 2,7x3" counts as three rolls: "123".
     */
    private fun rolls(s: String) = s.filter { it in '1'..'6' }

    /** Fresh entropy (16 bytes: 12 words); dice rolls are mixed in, or stand alone when asked. */
    private fun generate() {
        val r = rolls(findViewById<EditText>(R.id.dice).text.toString())
        val diceOnly = findViewById<CheckBox>(R.id.diceonly).isChecked
        // With dice only and 49 rolls the check fails and nothing is generated.
        if (diceOnly && r.length < DICE_ONLY_MIN) {
            // The dice-only label names the minimum; the count line shakes until it is reached.
            Fx.reject(findViewById(R.id.dicecount)); return
        }
        val sha = MessageDigest.getInstance("SHA-256")
        // Without dice only, 32 random bytes go in first and any rolls are hashed after them; with
        // no rolls the words come from the phone alone. With dice only the digest depends on the
        // rolls alone, so the same rolls always give the same words.
        if (!diceOnly) sha.update(ByteArray(32).also { SecureRandom().nextBytes(it) })
        sha.update(r.toByteArray(Charsets.US_ASCII))
        mnemonic = Bip39.mnemonic(sha.digest().copyOf(16), bip39)
        val words = mnemonic.split(" ")
        val grid = findViewById<GridLayout>(R.id.words)
        grid.removeAllViews(); grid.columnCount = 2
        words.forEachIndexed { i, w -> grid.addView(WordGrid.cell(this, i, w), WordGrid.lp(i, words.size)) }
        show(R.id.step2)
    }

    /** Four of the words, asked in phrase order. */
    private fun startQuiz() {
        // For 12 words this could yield positions 2, 5, 9 and 11, shown to the user as word
        // numbers.
        asked = (1..mnemonic.split(" ").size).shuffled(SecureRandom()).take(4).sorted()
        val fields = listOf(R.id.q1, R.id.q2, R.id.q3, R.id.q4)
        val labels = listOf(R.id.q1l, R.id.q2l, R.id.q3l, R.id.q4l)
        for (i in 0 until 4) {
            findViewById<TextView>(labels[i]).text = getString(R.string.a14_word_n, asked[i])
            SeedField.word(findViewById<EditText>(fields[i]).apply { setText(""); setBackgroundResource(R.drawable.field_bg) })
        }
        findViewById<TextView>(R.id.quizmsg).text = ""
        show(R.id.step3)
    }

    private fun checkQuiz() {
        val fields = listOf(R.id.q1, R.id.q2, R.id.q3, R.id.q4).map { findViewById<EditText>(it) }
        val words = mnemonic.split(" ")
        val msg = findViewById<TextView>(R.id.quizmsg)
        // A null result is treated as fields left unfilled; otherwise wrong holds indexes into the
        // four fields, 0 to 3.
        val wrong = WordCheck.quiz(fields.map { it.text.toString() }, asked.map { words[it - 1] })
        if (wrong == null) { msg.text = getString(R.string.a14_fill_all); Fx.reject(msg); return }
        fields.forEachIndexed { i, f -> f.setBackgroundResource(if (i in wrong) R.drawable.field_error else R.drawable.field_bg) }
        if (wrong.isNotEmpty()) {
            // An index maps back to a word number through asked: with asked 2, 5, 9, 11 and wrong
            // [1], the message names word 5.
            msg.text = if (wrong.size == 1) getString(R.string.a14_quiz_wrong_one, asked[wrong[0]])
                       else getString(R.string.a14_quiz_wrong_many, wrong.joinToString(", ") { asked[it].toString() })
            Fx.reject(msg); return
        }
        seal()
        Prefs.setBackupDone(this, true)
    }

    /** Saves the words: slot 1 for the first wallet, a new slot for a further one. */
    private fun seal() {
        // A further wallet skips the PIN panel and opens at once.
        if (adding != null) {
            Wallets.setActive(this, Wallets.add(this, mnemonic, ""))
            finishCeremony(); return
        }
        Vault.saveMnemonicTo(this, 1, mnemonic)
        Wallets.setActive(this, 1)
        show(R.id.step4)
    }

    private fun setPin() {
        val p1 = findViewById<EditText>(R.id.pin1).text.toString()
        val p2 = findViewById<EditText>(R.id.pin2).text.toString()
        val msg = findViewById<TextView>(R.id.pinsetmsg)
        msg.text = when {
            // Four to twelve digits: "123" or "12a4" gets the length message before the two
            // entries are compared.
            p1.length < 4 || p1.length > 12 || !p1.all { it.isDigit() } -> getString(R.string.a14_pin_len)
            p1 != p2 -> getString(R.string.a14_pin_mismatch)
            else -> { PinLock.set(this, p1); offerBio(); show(R.id.step5); return }
        }
        findViewById<EditText>(R.id.pin2).setText("")
        Fx.reject(msg)
    }

    /** With a sensor, biometrics are offered once the PIN is set; the question counts as answered. */
    private fun offerBio() {
        if (!Bio.available(this)) return
        // The question is marked asked before the sheet shows, whether or not biometrics are
        // turned on.
        SetupFlags.setBioAsked(this)
        Sheet.confirm(this, getString(R.string.bio_offer), getString(R.string.a14_bio_offer), getString(R.string.bio_turn_on)) {
            Bio.prompt(this, getString(R.string.bio_title), onOk = { Prefs.setBioUnlock(this, true) }, onPin = {})
        }
    }

    private fun openRestore() {
        findViewById<TextView>(R.id.restoretitle).text =
            getString(if (resetting) R.string.a14_reset_title else R.string.a14_restore_title)
        findViewById<TextView>(R.id.restorebody).text =
            getString(if (resetting) R.string.a14_reset_body else R.string.a14_restore_body)
        // A reset restores the phrase itself; the passphrase is typed at each unlock.
        if (resetting) findViewById<View>(R.id.restorehidden).visibility = View.GONE
        buildRestoreGrid(restoreCount)
        show(R.id.stepR)
    }

    private fun buildRestoreGrid(n: Int) {
        restoreCount = n
        val grid = findViewById<GridLayout>(R.id.restoregrid)
        // Rebuilding drops every field and what was typed in it, so toggling 24 words starts the
        // grid empty.
        grid.removeAllViews(); grid.columnCount = 2; restoreFields.clear()
        for (i in 0 until n) {
            val f = SeedField.word(Kit.field(this, getString(R.string.a14_word_n, i + 1)))
            f.setSingleLine(true)
            // Each keystroke in any field reruns the check over all fields.
            f.addTextChangedListener(ReceivePicker.watch { suggest() })
            restoreFields += f
            grid.addView(f, WordGrid.lp(i, n))
        }
    }

    /** The first word not on the list, with the list's nearest words for it. */
    private fun suggest() {
        val sug = findViewById<TextView>(R.id.restoresug)
        val bad = restoreFields.map { it.text.toString().trim().lowercase() }.withIndex()
            .firstOrNull { it.value.length >= 4 && it.value !in bip39 && bip39.none { w -> w.startsWith(it.value) } }
        sug.text = bad?.let { b ->
            val near = bip39.filter { it.take(3) == b.value.take(3) }.take(4)
            if (near.isEmpty()) getString(R.string.a14_r_bad, b.index + 1)
            else getString(R.string.a14_r_bad_sug, b.index + 1, near.joinToString(", "))
        } ?: ""
    }

    private fun restore() {
        val given = restoreFields.map { it.text.toString().trim().lowercase() }
        val msg = findViewById<TextView>(R.id.restoremsg)
        // The empty check comes first in the when below, so a blank field is reported before an
        // unknown word; badAt is turned into a one-based number for the message.
        val badAt = given.indexOfFirst { it !in bip39 }
        msg.text = when {
            given.any { it.isEmpty() } -> getString(R.string.a14_r_empty)
            badAt >= 0 -> getString(R.string.a14_r_bad, badAt + 1)
            else -> {
                val m = given.joinToString(" ")
                // Used only as a check: a throw is taken as a bad checksum and the returned
                // entropy is discarded.
                try { network.minutes.hardline.crypto.Ada.entropyFromMnemonic(m, bip39) }
                catch (_: Exception) { msg.text = getString(R.string.a14_r_checksum); Fx.reject(msg); return }
                mnemonic = m
                restored(); return
            }
        }
        Fx.reject(msg)
    }

    private fun restored() {
        if (resetting) {
            // A failed load is handled like no saved words, so the reset goes on without asking.
            val saved = try { Vault.loadMnemonic(this) } catch (_: Exception) { null }
            // Different words would replace the saved phrase, so that needs a destructive
            // confirmation; matching words go straight on.
            if (saved != null && saved.trim() != mnemonic) {
                Sheet.confirm(this, getString(R.string.a14_reset_diff_title), getString(R.string.a14_reset_diff_body),
                    getString(R.string.a14_reset_do), destructive = true, cancel = getString(R.string.a14_reset_keep)) { resetTo() }
                return
            }
            resetTo(); return
        }
        // An added restored wallet counts as backed up and skips the PIN panel.
        if (adding != null) { Wallets.setActive(this, Wallets.add(this, mnemonic, "")); Prefs.setBackupDone(this, true); finishCeremony(); return }
        Vault.saveMnemonicTo(this, 1, mnemonic)
        Wallets.setActive(this, 1)
        Prefs.setBackupDone(this, true)
        Prefs.setRestoredHint(this, true)
        show(R.id.step4)
    }

    /** The restored words take the active wallet's slot; a new PIN follows. */
    private fun resetTo() {
        // Writes into the active slot, which need not be slot 1, unlike a first restore.
        Vault.saveMnemonicTo(this, Wallets.active(this), mnemonic)
        PinLock.clear(this)
        // With the old PIN cleared and the skip link hidden, a new PIN must be set before leaving.
        findViewById<View>(R.id.skippin).visibility = View.GONE
        show(R.id.step4)
    }

    /** Opens the new wallet: onboarding after the first one, Home after any other. */
    private fun finishCeremony() {
        // A reset opens with an empty passphrase, matching openRestore hiding its toggle;
        // otherwise whatever the passphrase field holds is used.
        val pass = if (!resetting) findViewById<EditText>(R.id.restorepass).text.toString() else ""
        Accounts.open(this, mnemonic, pass)
        // Blanked once handed over, so the words do not stay in this screen's field.
        mnemonic = ""
        val next = if (adding != null || resetting) Intent(this, HomeActivity::class.java)
            else Intent(this, PermissionsActivity::class.java).putExtra(PermissionsActivity.EXTRA_ONBOARD, true)
        // Clearing the task stops back navigation from returning to the ceremony.
        startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
