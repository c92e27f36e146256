package network.minutes.hardline.ui

import android.content.Context

import network.minutes.hardline.R
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.ui.kit.EchoRetry

/**
 * Copy for an echo that did not come back: the reply text when the other end
 * rejected it with reason 1 or 2, the US-phone notice when nothing rejected it
 * on a US phone, and the fallback text otherwise.
 */
object EchoFailCopy {

    fun text(c: Context, replyKey: Int, noReplyKey: Int): String {
        // A failure reading the reject state counts as not rejected, giving the US notice or
        // fallback.
        val rejected = try {
            EchoRetry.failedByReject(c)
        } catch (e: Exception) {
            false
        }
        // Reasons other than 1 or 2 fall to the no-reply text.
        val reason = if (rejected) EchoRetry.rejectReason(c) else 0
        return when {
            rejected && (reason == 1 || reason == 2) -> c.getString(replyKey)
            !rejected && EchoStreak.usPhone(c) -> "${c.getString(R.string.u37_title)}. " +
                    c.getString(R.string.u37_failed_safe) + " " +
                    c.getString(R.string.u37_failed_none)
            else -> c.getString(noReplyKey)
        }
    }
}
