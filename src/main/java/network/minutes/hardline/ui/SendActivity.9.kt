package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.ui.kit.ClockCheck
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Keypad
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

// ─────────────────────────────────────────────────────────────────────────────
// SEND — recipient ▸ amount flow, then a dialer handoff.
// ─────────────────────────────────────────────────────────────────────────────
class SendActivity : Activity() {
  enum class Stage { RECIPIENT, AMOUNT, CALL }
  private var pendingTel: Uri? = null            // dial held back for runtime permission
  private val outcomePoll: Handler = Handler(Looper.getMainLooper())
  // Re-checks the outcome of our own send while the screen is showing.
  private val outcomeTick = object : Runnable {
    override fun run() {
      maybeShowInclusionResult()
      // Reschedules itself every 1.5 s; only removeCallbacks in onPause stops the loop.
      outcomePoll.postDelayed(this, 1500L)
    }
  }
  private var placedAt = 0L                      // when we handed off to the dialer; 0 = no handoff
  private lateinit var asset: SendItem

  private var explorerHost: android.widget.LinearLayout? = null
  private var callPhase: String? = null          // "waiting" | "noecho" | null — re-painted in onResume
  private val live = LiveState(this) { paint() }   // started in onResume, stopped in onPause

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When bounced, setup stops here, so no layout or listeners are installed.
    if (LockGuard.bounced(this)) return
    // FLAG_SECURE keeps this screen out of screenshots and shows it blank in the recent-apps list.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    setContentView(R.layout.activity_send)
    DialPlan.warmSimCountry(this)
    Edge.fit(this)
    Nav.bind(this, R.id.t_send)
    ContextHelp.attach(this, R.string.ch_send_t, R.string.ch_send_b, "send-call")

    // Screen-reader structure: a live region for stage/status text; passive chrome skipped.
    findViewById<View>(R.id.status).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    findViewById<View>(R.id.callTitle).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    findViewById<View>(R.id.line).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // Prefill from the intent's exact (symbol, network) match; unknown -> default asset.
    val sym = intent.getStringExtra("symbol")
    val net = intent.getStringExtra("network")
    // Both symbol and network must match; a missing network matches only items whose network is
    // also null.
    val preset = if (sym != null) SendItem.list(this).firstOrNull { it.symbol==sym && it.network==net } else null
    asset = preset ?: SendItem.default(this)

    val payee = findViewById<EditText>(R.id.payee)
    val amount = findViewById<EditText>(R.id.amount)
    val dial = findViewById<Button>(R.id.dial)

    findViewById<Button>(R.id.syncBtn).setOnClickListener { UnboundSyncPlanner.run(this) }

    findViewById<View>(R.id.assetRow).setOnClickListener { showAssetPicker { paint(); render(payee, amount) } }
    findViewById<View>(R.id.scanPayee).setOnClickListener { scanPayee() }

    // Paste from the system clipboard, then run the same validation as typing.
    // If nothing usable is on the clipboard, say so rather than failing silently.
    findViewById<View>(R.id.pastePayee).setOnClickListener {
      val raw = network.minutes.hardline.wallet.CryptoGate.clipboardSuggestion(this)
        ?: network.minutes.hardline.wallet.CryptoGate.clipboard(this)
      // A null or empty clipboard takes the toast path, and the payee field is left unchanged.
      if (!raw.isNullOrEmpty()) { payee.setText(raw); validatePayee() }
      else Snack.show(this, getString(R.string.clip_empty), Snack.Kind.ERROR)
    }
    // Saved recipients; tap to pick one.
    findViewById<TextView>(R.id.savedPayee).setOnClickListener { showSavedPayees() }

    // The recipient is re-checked as it is typed.
    payee.addTextChangedListener(ReceivePicker.watch { onPayeeChanged(payee) })
    findViewById<TextView>(R.id.maxBtn).setOnClickListener { setMaxAmount() }

    // The system keyboard is suppressed, so the amount is edited only through the keypad below.
    amount.setShowSoftInputOnFocus(false)
    amount.addTextChangedListener(ReceivePicker.watch { paint() })
    findViewById<FrameLayout>(R.id.keypadHost).addView(Keypad(this, Keypad.Mode.AMOUNT) {
      k -> val cur = amount.text.toString()
      // Backspace on an empty amount leaves it empty, and a second decimal point is ignored, so
      // "12." plus "." stays "12." while "12" plus "⌫" gives "1".
      val next = if (k== "⌫") cur.dropLast(1) else { if (k== "." && cur.contains(".")) cur else "$cur$k" }
      // Moves the cursor to the end so the next key appends instead of inserting at an old
      // position.
      amount.setText(next); amount.setSelection(amount.text.length)
    })

    findViewById<Button>(R.id.retryOther).setOnClickListener { retryOther() }
    findViewById<Button>(R.id.toAmount).setOnClickListener { showStage(Stage.AMOUNT, true) }
    findViewById<View>(R.id.amountBack).setOnClickListener { showStage(Stage.RECIPIENT, true) }
    findViewById<View>(R.id.moreWays).setOnClickListener { openExplorer() }

    findViewById<Button>(R.id.callDone).setOnClickListener { callDone() }
    findViewById<Button>(R.id.callSave).setOnClickListener { callPhase = null; finish() }

    // "From" that actually changes the account, not just describes one.
    (findViewById<View>(R.id.assetRow).parent as LinearLayout).let { group ->
      Kit.textButton(this, getString(R.string.send_from, AccountNames.title(this)), Tok.MUTED) {
        showAccountPicker { paint(); validatePayee() }
      }.apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setCompoundDrawablesRelative(null, null, this@SendActivity.getDrawable(R.drawable.ic_chevron_down)!!.mutate().apply {
          // The drawable is mutated so tinting it does not change other users of the same
          // drawable.
          setTint(Tok.MUTED); setBounds(0, 0, Tok.dp(this@SendActivity, 16), Tok.dp(this@SendActivity, 16)) }, null)
        compoundDrawablePadding = Tok.dp(this@SendActivity, 6)
        contentDescription = getString(R.string.send_from, AccountNames.title(this@SendActivity)) + ". " + getString(R.string.acct_change)
        // -2 is WRAP_CONTENT; the negative start margin pulls the button 12dp toward the leading
        // edge.
        val lp = LinearLayout.LayoutParams(-2, -2).apply { topMargin = Tok.dp(this@SendActivity, 4); marginStart = -Tok.dp(this@SendActivity, 12) }
        // Index 1 puts the button directly after the group's first child.
        group.addView(this, 1, lp)
      }
    }
    paint()
    validatePayee()
    // Hidden host for the explorer rows, placed right after the retry panel.
    (findViewById<View>(R.id.retryPanel).parent as? android.widget.LinearLayout)?.let { p ->
      explorerHost = Kit.col(this).apply { visibility = View.GONE }
      p.addView(explorerHost, p.indexOfChild(findViewById(R.id.retryPanel)) + 1, Kit.matchWrap(24, this))
    }

    // The default stage is set before restoring, so a restored stage overrides it.
    showStage(Stage.RECIPIENT, false)

    // Process death or a lock can land anywhere in the send flow. LockGuard.restored runs first;
    // the InFlight record for this screen is the fallback.
    val restored = LockGuard.restored(this, savedInstanceState)
      ?: InFlight.forScreen(this, "SendActivity", intent)?.let { InFlight.bundleOf(it.state) }
    // The entrance animation plays only when no state was restored or restoring it failed.
    if (restored == null || !restoreState(restored))
      Fx.stagger(findViewById<View>(R.id.assetRow), findViewById(R.id.payeeBox))
    dial.setOnClickListener { confirmAndPlace(payee, dial, amount) }
  }

  override fun onPause() {
    super.onPause()
    getOverlay().onPause()
    outcomePoll.removeCallbacks(outcomeTick)   // stop the poll while not on screen
    live.stop()
  }

  // Permission result for the dialer: nothing dials until the user grants CALL_PHONE,
  // and a denial says so plainly.
  override fun onRequestPermissionsResult(
    requestCode: Int, p: Array<out String>, g: IntArray
  ) {
    // An empty grant array, as from an interrupted request, is treated as a denial.
    if (requestCode == 1 && g.isNotEmpty()
        && g[0] == PackageManager.PERMISSION_GRANTED) { place(); return }
    if (requestCode == 1) {
      PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
      // Drops the held number so nothing dials later without a fresh request.
      pendingTel = null
      findViewById<TextView>(R.id.status).text = "Nothing was sent. TELRPC sends by phone call, so it needs permission to make calls. Allow it, then place the send again."
      callState("Not sent", Kit.Status.NOT_SENT, true, "Try again")
      track(1, true)
    }
  }

  override fun onResume() {
    super.onResume()
    paint()
    validatePayee()   // re-gate on resume
    // Back from the dialer: repaint the waiting state; otherwise restore the last call phase.
    if (pendingTel != null && placedAt > 0L) {
      // Returning within 8 seconds of the handoff passes true: back after 5 s gives true, back
      // after 12 s gives false.
      showWaiting(System.currentTimeMillis() - placedAt < 8000L)
      // Cleared so a later resume falls through to the saved call phase instead of repainting a
      // fresh handoff.
      pendingTel = null
    } else when (callPhase) {
      "waiting" -> showWaiting(false)
      "noecho"  -> showNoEcho()
    }
    findViewById<View>(R.id.status).parent.let { (it as? ViewGroup)
      ?.let { p -> ScreeningRole.notice(this, p, p.indexOfChild(findViewById(R.id.status)) + 1) } }
    (findViewById<View>(R.id.assetRow).parent as? ViewGroup)?.let { ClockCheck.notice(this, it, 0) }
    maybeShowInclusionResult()
    // Removing first leaves exactly one pending tick even if onResume runs twice without an
    // onPause in between.
    outcomePoll.removeCallbacks(outcomeTick); outcomePoll.postDelayed(outcomeTick, 1500)
    live.start()
    getOverlay().onResume()   // rebind the overlay on return
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    fillState(out)
  }

  companion object
}
