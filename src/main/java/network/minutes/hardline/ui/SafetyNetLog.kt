package network.minutes.hardline.ui

import android.content.Context
import network.minutes.hardline.store.Prefs

/**
 * What the call safety net did to the app's own calls: the last [KEEP] endings, newest first,
 * one line each, so a report can say whether calls were ended after an echo or as overdue.
 */
object SafetyNetLog {

    private const val KEY = "safety_net_log"
    private const val KEEP = 20

    /**
     * [echo] says the call was ended after an echo (else as overdue), [applied] whether the end
     * went through, [lateSecs] how far past its expected end and [callSecs] how long after
     * placing it.
     */
    fun note(c: Context, echo: Boolean, applied: Boolean, lateSecs: Int, callSecs: Int) {
        val line = "${System.currentTimeMillis() / 1000},${if (echo) "echo" else "overdue"},${if (applied) 1 else 0},$lateSecs,$callSecs"
        val p = Prefs.raw(c)
        val old = p.getString(KEY, null)?.split('\n') ?: emptyList()
        p.edit().putString(KEY, (listOf(line) + old).take(KEEP).joinToString("\n")).apply()
    }
}
