/*
 * Shows one saved record read entirely from the launching intent's extras, after a lock check and
 * with the window marked secure. The "type" extra picks the layout: "send", or no type at all,
 * fills the send block, and any other value fills the simpler sync or balance block. Every missing
 * or empty text extra is shown as "Not available".
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.TopBar

/** Shows a saved record from its intent extras: a send, or a sync or balance entry. */
class TxDetailActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the lock guard returns true, onCreate stops here before any layout is set.
        if (LockGuard.bounced(this)) return
        // Keep the details out of screenshots and the app switcher.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_txdetail)
        TopBar.install(this)
        Edge.fit(this)
        when (intent.getStringExtra("type") ?: "send") {
            "send" -> renderSend()
            else -> {
                findViewById<View>(R.id.simpleBlock).visibility = View.VISIBLE
                // Only "sync" gets its own labels. Every other type, unknown ones included, is
                // shown as a balance entry.
                findViewById<TextView>(R.id.heading).text = when (intent.getStringExtra("type")) {
                    "sync" -> "Sync"
                    else -> "Balance"
                }
                findViewById<TextView>(R.id.simpleKind).text = when (intent.getStringExtra("type")) {
                    "sync" -> "SYNC"
                    else -> "BALANCE"
                }
                findViewById<TextView>(R.id.simpleTitle).text =
                    intent.getStringExtra("title").orEmpty().ifEmpty { "Not available" }
                findViewById<TextView>(R.id.simpleSub).text =
                    intent.getStringExtra("subtitle").orEmpty().ifEmpty { "Not available" }
                findViewById<TextView>(R.id.simpleTs).text =
                    intent.getStringExtra("ts").orEmpty().ifEmpty { "Not available" }
            }
        }
    }

    private fun renderSend() {
        findViewById<View>(R.id.sendBlock).visibility = View.VISIBLE
        findViewById<TextView>(R.id.heading).text = "Transaction"
        // The raw address is kept apart from the displayed text, so the placeholder is never
        // copied.
        val to = intent.getStringExtra("to").orEmpty()
        findViewById<TextView>(R.id.amount).text =
            intent.getStringExtra("amount").orEmpty().ifEmpty { "Not available" }
        // An absent ref extra reads as 0, giving "TR-0".
        findViewById<TextView>(R.id.ref).text = "TR-${intent.getIntExtra("ref", 0)}"
        findViewById<TextView>(R.id.line).text =
            intent.getStringExtra("line").orEmpty().ifEmpty { "Not available" }
        findViewById<TextView>(R.id.ts).text =
            intent.getStringExtra("ts").orEmpty().ifEmpty { "Not available" }
        val addr = findViewById<TextView>(R.id.to)
        addr.text = to.ifEmpty { "Not available" }
        // A copy action is attached only when an address exists. Otherwise tapping the placeholder
        // does nothing.
        if (to.isNotEmpty()) {
            addr.setOnClickListener {
                Fx.tick(it)
                Clip.copy(this, "address", to)
                Toast.makeText(this, "Copied.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
