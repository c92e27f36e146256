package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Intent
import network.minutes.hardline.R
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.ui.PermissionsActivity

/**
 * The gate in front of call-back sends. First step: the call-screening role
 * ([ScreeningRole]); without it the user gets a sheet with the ways through.
 * Second step: on a US phone ([EchoStreak.usPhone]) another sheet explains the
 * restriction and offers the remaining options. When a step does not apply it
 * runs the next one directly.
 */
object CallbackGate {

    enum class Kind {
        SPOKEN,
        SYNC,
        ANSWER,
    }

    /**
     * Runs [go] when the caller is allowed to send, otherwise intercepts with a
     * sheet naming the way through. [useCode], when present, is offered as the
     * "use code" option.
     */
    fun check(a: Activity, kind: Kind, useCode: (() -> Unit)?, go: () -> Unit) =
        roleStep(a, kind, useCode) { usStep(a, kind, useCode, go) }

    /** True when the screening role is missing or the phone is a US phone. */
    fun blocked(a: Activity): Boolean =
        !ScreeningRole.held(a) || EchoStreak.usPhone(a)

    private fun roleStep(
        a: Activity, kind: Kind, useCode: (() -> Unit)?, then: () -> Unit,
    ) {
        // If the role is already held, the sheet is skipped and the US step runs directly.
        if (ScreeningRole.held(a)) { then(); return }
        val avail = ScreeningRole.available(a)
        val body = a.getString(
            if (avail) R.string.r37_body else R.string.r37_body_unavailable) +
            if (kind == Kind.SPOKEN) "\n\n${a.getString(R.string.r37_spoken_note)}" else ""
        val opts = mutableListOf<Pair<String, () -> Unit>>()
        // The "fix" option is offered only when the role can be requested.
        if (avail)
            opts += a.getString(R.string.r37_fix) to {
                a.startActivity(Intent(a, PermissionsActivity::class.java)
                    .putExtra("focus", 3))
            }
        if (useCode != null)
            opts += a.getString(R.string.u37_use_code) to useCode
        // "Call and listen" continues to the US step, so on a US phone the second sheet still
        // follows.
        if (kind == Kind.SPOKEN) opts += a.getString(R.string.u37_call_listen) to then
        sheet(a, a.getString(R.string.r37_title), body, opts)
    }

    /**
     * US-phone step. Runs [then] directly off a US phone; otherwise shows a
     * sheet with the remaining options.
     */
    private fun usStep(
        a: Activity, kind: Kind, useCode: (() -> Unit)?, then: () -> Unit,
    ) {
        if (!EchoStreak.usPhone(a)) { then(); return }
        val body = when (kind) {
            Kind.SPOKEN -> a.getString(
                if (useCode != null) R.string.u37_spoken_code_b else R.string.u37_spoken_b)
            Kind.SYNC -> a.getString(
                if (useCode != null) R.string.u37_sync_b else R.string.u37_sync_nocode_b)
            Kind.ANSWER -> a.getString(R.string.u37_answer_b)
        }
        val opts = mutableListOf<Pair<String, () -> Unit>>()
        if (useCode != null)
            opts += a.getString(R.string.u37_use_code) to useCode
        if (kind == Kind.SPOKEN) opts += a.getString(R.string.u37_call_listen) to then
        // The spoken path gets no "call anyway" escape.
        val escape = if (kind == Kind.SPOKEN) null else
            a.getString(R.string.u37_call_anyway) to then
        sheet(a, a.getString(R.string.u37_title), body, opts, escape)
    }

    private fun sheet(
        a: Activity, title: String, body: String,
        rows: List<Pair<String, () -> Unit>>,
        escape: Pair<String, () -> Unit>? = null,
    ) {
        val sh = Sheet(a, title)
        sh.note(body, Tok.Type.BODY, Tok.MUTED)
        // With no options, the sheet offers only "got it" (plus the escape, if given).
        if (rows.isEmpty())
            sh.foot(Kit.primary(a, a.getString(R.string.u37_got_it)) { sh.dismiss() }, 20)
        // The first option is the primary button. Every button dismisses the sheet before running
        // its action.
        rows.forEachIndexed { i, (label, run) ->
            if (i == 0) sh.foot(Kit.primary(a, label) { sh.dismiss(); run() }, 20)
            else sh.foot(Kit.textButton(a, label, Tok.TEXT) {
                sh.dismiss(); run()
            }, 4, 48)
        }
        // The escape sits below the options.
        escape?.let { (label, run) ->
            sh.foot(Kit.textButton(a, label, Tok.TEXT) { sh.dismiss(); run() }, 4, 48)
        }
        // "Not now" is added only when there are options to decline.
        if (rows.isNotEmpty())
            sh.foot(Kit.textButton(a, a.getString(R.string.perm_not_now), Tok.MUTED) {
                sh.dismiss()
            }, 4, 48)
        sh.show()
    }

}
