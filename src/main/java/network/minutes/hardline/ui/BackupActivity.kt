package network.minutes.hardline.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
import network.minutes.hardline.ui.kit.HoldButton
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.SecretWords
import network.minutes.hardline.ui.kit.TopBar

/**
 * Seed backup. The mnemonic is read from the vault only after a deliberate
 * hold and, when a PIN is enrolled, a verified PIN.
 */
class BackupActivity : Activity() {
  /** Read the mnemonic and reveal the word grid; a failed vault read
   *  shows nothing but an inline message. */
  private fun doReveal(
    self: BackupActivity,
    gateMsg: TextView,
    gate: View,
    revealed: View,
  ) {
    // Any exception from the vault read is treated like a missing phrase, so both end in the same
    // unreadable message and the words stay hidden.
    val phrase = try {
      Vault.loadMnemonic(self)
    } catch (e: Exception) {
      null
    }
    if (phrase.isNullOrBlank()) {
      gateMsg.text = self.getString(R.string.a14_bk_unreadable)
      return
    }
    // Trimming first stops a leading empty word; runs of whitespace count as one separator, so "a
    // b\nc" gives three words.
    val words = phrase.trim().split("\\s+".toRegex())
    val grid = self.findViewById<GridLayout>(R.id.words)
    // Clearing first keeps a repeated reveal from duplicating the cells.
    grid.removeAllViews()
    // Two columns of word cells.
    grid.columnCount = 2
    SecretWords.sensitive(grid)
    words.forEachIndexed { i, w -> grid.addView(WordGrid.cell(self, i, w), WordGrid.lp(i, words.size)) }
    gate.visibility = View.GONE
    revealed.visibility = View.VISIBLE
    Fx.confirmTone()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (LockGuard.bounced(this)) return
    if (Session.isHardware()) {
      finish()
      return
    }
    // Screenshots/Recents suppressed in every state of this screen.
    window.setFlags(
      android.view.WindowManager.LayoutParams.FLAG_SECURE,
      android.view.WindowManager.LayoutParams.FLAG_SECURE,
    )
    setContentView(R.layout.activity_backup)
    // The PIN gate's message doubles as the screen's error line.
    Kit.bindErrorLine(findViewById<TextView>(R.id.gatemsg))
    TopBar.install(this)
    Edge.fit(this)
    val gate = findViewById<View>(R.id.gate)
    val revealed = findViewById<View>(R.id.revealed)
    val pin = findViewById<EditText>(R.id.pin)
    val gateMsg = findViewById<TextView>(R.id.gatemsg)
    val reveal = findViewById<Button>(R.id.reveal)
    // Read once here, so the gate does not change while this screen is open.
    val pinSet = PinLock.isSet(this)
    if (!pinSet) {
      // No PIN enrolled: drop the PIN block so the screen doesn't prompt
      // for a secret that doesn't exist.
      pin.visibility = View.GONE
      findViewById<View>(R.id.pinlabel).visibility = View.GONE
    }
    // Keep the keyboard from learning the PIN.
    pin.imeOptions = pin.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    val hold = HoldButton(this, getString(R.string.a14_bk_hold), action = {})
    // The hold only fires the reveal when it is enabled, so it is ignored during a PIN check; it
    // resets after 900 ms so it can be held again.
    hold.onHold = {
      if (reveal.isEnabled) {
        reveal.performClick()
      }
      hold.postDelayed({ hold.reset() }, 900L)
    }
    findViewById<FrameLayout>(R.id.revealHold).addView(hold)
    reveal.setOnClickListener { v ->
      Fx.tick(v)
      // With a PIN enrolled, the reveal cannot skip it.
      if (pinSet) {
        val typed = pin.text.toString()
        // An empty PIN is rejected without calling the check.
        if (typed.isEmpty()) {
          gateMsg.text = getString(R.string.a14_bk_pin_needed)
          return@setOnClickListener
        }
        // Disabled while the PIN check runs so neither a second tap nor the hold button can start
        // another check.
        reveal.isEnabled = false
        gateMsg.text = ""
        // The check runs off the main thread; its result is applied back on the UI thread, where
        // the views are touched.
        Thread {
          val ok = PinLock.verify(this, typed)
          runOnUiThread {
            reveal.isEnabled = true
            if (ok) {
              gateMsg.text = ""
              doReveal(this, gateMsg, gate, revealed)
            } else {
              gateMsg.text = getString(R.string.a14_bk_pin_wrong)
              pin.setText("")
              Fx.reject(gateMsg)
            }
          }
        }.start()
      } else {
        doReveal(this, gateMsg, gate, revealed)
      }
    }
    // The re-quiz checks the written backup; this screen closes afterwards.
    findViewById<Button>(R.id.checkpaper).setOnClickListener { v ->
      Fx.tick(v)
      Checklist.requiz(this) { finish() }
    }
    findViewById<Button>(R.id.done).setOnClickListener { Fx.tick(it); finish() }
  }
}
