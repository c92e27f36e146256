package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import network.minutes.hardline.ui.Fx

/**
 * Clipboard copies that clear themselves.
 *
 * A sensitive copy schedules a wipe on the main Handler. The wipe is
 * conditional: it only clears the clipboard while it still holds what was
 * copied here. Anything the user has copied since is left alone.
 */
object Clip {

    /** How long a sensitive value stays in the clipboard. */
    const val CLEAR_MS = 60_000L

    /**
     * The main Looper makes the delayed clear run on the main thread, whichever thread calls copy.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copies [value], ticks [anchor] (or the Activity's window when none is
     * given), and for a [sensitive] value schedules a clear after [CLEAR_MS].
     */
    fun copy(c: Context, label: String, value: String, anchor: View? = null, sensitive: Boolean = true) {
        val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, value)
        // Flag a sensitive clip as such so system UI does not preview its content.
        if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras =
                PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        cm.setPrimaryClip(clip)
        (anchor ?: (c as? Activity)?.window?.decorView)?.let { Fx.tick(it) }

        if (sensitive) {
            // The Application context, so the delayed clear does not hold the Activity.
            val app = c.applicationContext
            // Each sensitive copy posts its own clear and none is cancelled, so every timer checks
            // only against the value it was given.
            mainHandler.postDelayed({ clearIfUnchanged(cm, app, value) }, CLEAR_MS)
        }
    }

    /** Clear the clipboard only if it still holds [ours]. */
    private fun clearIfUnchanged(cm: ClipboardManager, context: Context, ours: String) {
        try {
            // Only the first item is compared, as text. An empty or missing clip gives null, which
            // never equals ours, so nothing is cleared.
            val now = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                ?.coerceToText(context)?.toString()
            if (now == ours) cm.clearPrimaryClip()
        } catch (_: Exception) {
            // Best effort; nothing to do if the clipboard cannot be read.
        }
    }
}
