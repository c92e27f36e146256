package network.minutes.hardline.ui

import android.app.Activity
import android.widget.TextView
import network.minutes.hardline.hlp.CallPolicy

/**
 * After a call whose result the line speaks on the call itself: the line pulses while the result
 * may still come, and after the confirmation window the status says none was heard.
 */
object ResultWait {

    fun start(a: Activity, line: LineView, status: TextView) {
        line.pulseForever()
        status.postDelayed({
            if (a.isFinishing) return@postDelayed
            line.runProgress(1L)
            status.text = "No result was heard. Read your balance before you send again."
        }, CallPolicy.GRID_CONFIRM_MS)
    }
}
