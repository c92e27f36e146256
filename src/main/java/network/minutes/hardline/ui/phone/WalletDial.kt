package network.minutes.hardline.ui.phone

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import network.minutes.hardline.hlp.DtmfKeyer

/**
 * Places the app's calls to the line through the telecom service. As the phone app with precise
 * keying on, it dials the line alone and keeps the frame as a [Pending] plan, which [CallHub]
 * claims for the outgoing call and keys itself; otherwise the whole dial string goes out and the
 * telephony stack sends the frame as post-dial digits.
 */
object WalletDial {

    /** A frame waiting for its call: what to key and at what pace. */
    class Pending(val plan: DtmfKeyer.Plan, val timing: DtmfKeyer.Timing)

    /** A plan not claimed within this time belongs to a call that never came up. */
    private const val CLAIM_MS = 60_000L

    /** The line of the last wallet call, for the slower timing after a garbled one. */
    @Volatile var lastKeyedLine: String? = null
    @Volatile private var pending: Pending? = null
    @Volatile private var pendingAt = 0L

    fun start(a: Activity, uri: Uri) = place(a, uri)

    /** The same from a service or the main looper, with no screen in front. */
    fun placeInBackground(c: Context, uri: Uri) = place(c.applicationContext, uri)

    private fun place(c: Context, uri: Uri) {
        val tm = c.getSystemService(TelecomManager::class.java) ?: return
        // The whole dial string: the line, the pauses and the frame with its '#'.
        val plan = DtmfKeyer.Plan.of(uri.schemeSpecificPart)
        lastKeyedLine = plan?.line ?: uri.schemeSpecificPart?.substringBefore(',')
        try {
            if (plan != null && PhoneRole.preciseActive(c)) {
                pending = Pending(plan, PhoneRole.timingFor(c, plan.line))
                pendingAt = System.currentTimeMillis()
                tm.placeCall(Uri.fromParts("tel", plan.line, null), Bundle())
            } else tm.placeCall(uri, Bundle())
        } catch (_: SecurityException) { pending = null }
    }

    /** The plan for an outgoing call to its line, taken once; null for any other call. */
    fun claim(details: Call.Details?): Pending? {
        val p = pending ?: return null
        if (System.currentTimeMillis() - pendingAt > CLAIM_MS) { pending = null; return null }
        val number = details?.handle?.schemeSpecificPart?.filter { it.isDigit() }
        if (number != null && number != p.plan.line.filter { it.isDigit() }) return null
        pending = null
        return p
    }
}
