package network.minutes.hardline.ui.kit

import android.app.Activity
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText

import network.minutes.hardline.R
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.Fx

/**
 * Send-time PIN gate. Wrong entry clears the field and rejection shakes;
 * PinLock enforces the lockout. Respects Prefs.pinBeforeSend / Bio.
 */
object PinCheck {

    /** PIN check that runs before some sensitive actions (eg sending a message). */
    fun beforeSend(a: Activity, onOk: () -> Unit) {
        // Gate only when the preference is on and a PIN is set; otherwise onOk runs at once.
        if (Prefs.pinBeforeSend(a) && PinLock.isSet(a)) {
            if (Bio.enabled(a)) { // biometric to approve instead of typing
                // If the biometric prompt fails, the typed PIN is asked instead; the return keeps
                // the PIN sheet from opening alongside the prompt.
                Bio.prompt(a, a.getString(R.string.pin_send_title), onOk, onPin = { askPinBeforeSend(a, onOk) })
                return
            }
            askPinBeforeSend(a, onOk)
        } else onOk()
    }

    private fun askPinBeforeSend(a: Activity, onOk: () -> Unit) =
        ask(a, a.getString(R.string.pin_send_title), a.getString(R.string.pin_send_body), onOk)

    /**
     * PIN confirmation sheet: [title], a [message] note, the field, the error
     * strip, then Continue and Cancel in the foot.
     *
     * The shape check decides inline and the verification runs off the UI
     * thread; the wrong-entry clear, the error mark and the lockout tick land
     * together back on the main thread.
     */
    fun ask(a: Activity, title: String, message: String, onOk: () -> Unit) {
        val sheet = Sheet(a, title)
        sheet.note(message)
        val input = Kit.field(a, a.getString(R.string.pin_field), inputType = 18).apply {
            // Twelve matches the upper bound of the shape check on Continue.
            filters = arrayOf(InputFilter.LengthFilter(12))
            contentDescription = a.getString(R.string.pin_field)
            // keep the PIN out of the keyboard's learned words
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO // no autofill popup over Cancel/Continue
        }
        val box = sheet.padded(input, 16) as EditText
        val err = sheet.error(top = 8)
        // lateinit because countdown is built before the button exists, so countdown must not run
        // until go is assigned.
        lateinit var go: Button // assigned below; the lockout tick uses it once the sheet drives it
        // Ticks the remaining lockout wait onto the field every second and
        // re-enables Continue once it lifts.
        val countdown = object : Runnable {
            override fun run() {
                val r = PinLock.lockRemainingMs(a)
                if (r <= 0L) {
                    go.isEnabled = true
                    // The "lock" tag marks the error as the lockout message, so when the lockout
                    // lifts only that message clears, never a wrong-PIN or shape error.
                    if (err.tag == "lock") { Kit.fieldError(box, err, null); err.tag = null }
                } else {
                    go.isEnabled = false
                    err.tag = "lock"
                    Kit.fieldCaution(box, err, a.getString(R.string.pin_locked, PinLock.countdown(r)))
                    err.postDelayed(this, 1000)
                }
            }
        }
        go = sheet.foot(Kit.primary(a, a.getString(R.string.perm_continue)) {
            val pin = box.text.toString()
            // Shape rejections decide here; only the real verification goes off the UI thread.
            fun verify() {
                // Disabled so repeated taps can't start parallel attempts.
                it.isEnabled = false
                Thread {
                    val attempt = PinLock.attempt(a, pin)
                    a.runOnUiThread {
                        if (attempt is PinLock.Attempt.Ok) { it.isEnabled = true; sheet.dismiss(); onOk() }
                        else {
                            box.setText("")
                            Fx.reject(err); Fx.shake(box)
                            // A wrong PIN with no wait re-enables Continue at once; any other
                            // failure goes to countdown, which keeps Continue disabled until the
                            // lockout lifts.
                            if (attempt is PinLock.Attempt.Wrong && attempt.waitMs == 0L) {
                                it.isEnabled = true // no wait: another PIN can be entered now
                                Kit.fieldError(box, err, a.getString(R.string.pin_wrong))
                            } else countdown.run()
                        }
                    }
                }.start()
            }
            // Shape failures never reach PinLock.attempt, so they don't count as attempts. Only 4
            // to 12 digits pass, so "123" and "12a4" stop here.
            if (pin.length !in 4..12 || pin.any { ch -> !ch.isDigit() }) { Kit.fieldError(box, err, a.getString(R.string.pin_shape)); Fx.reject(err) }
            else verify()
        }, top = 16)
        // The live wait (and its callbacks) die with the sheet
        sheet.onDismiss { err.removeCallbacks(countdown) }
        // Runs once at open so a lockout already in force disables Continue; it must follow go's
        // assignment.
        countdown.run()
        sheet.foot(Kit.textButton(a, a.getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() }, top = 4, bottomPad = 48)
        sheet.show()
        box.requestFocus()
    }
}
