package network.minutes.hardline.store

import android.content.Context
import android.net.Uri
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hlp.RelinkRule
import network.minutes.hardline.hlp.RequestAuth
import network.minutes.hardline.crypto.Secp
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64

/**
 * The link keys that let the line bill this phone's requests to a credit account. A credit link
 * carries a new key to the line (RequestAuth's K1); once committed, each call the phone places
 * is wrapped with a tag made with it, when the line can check one (GridCaps.REQUEST_AUTH_V1):
 * `,*79<device 8><time 10><mac 8>#` after the request frame, where mac is HMAC-SHA256(key,
 * "device|time|frame") read as a number, mod 10^8. A call that goes out without one is free.
 *
 * Also the line's answers and refusals, for the refused-credit and relink banners ([RelinkRule]).
 */
object SyncKeys {

    class Entry(val key: ByteArray, val device: String)

    private val rng = SecureRandom()

    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)
    private fun k(a: String) = a.lowercase().removePrefix("0x")
    private fun now() = System.currentTimeMillis() / 1000

    /** This install's device number, made once. */
    private fun device(ctx: Context): String {
        val p = HiddenStore.plain(ctx)
        p.getString("sk_device", null)?.let { return it }
        return "%08d".format(rng.nextInt(100_000_000)).also { p.edit().putString("sk_device", it).apply() }
    }

    /** A new link key for [billing], not yet in use. */
    fun prepareForLink(ctx: Context, billing: String, time: Long): Entry =
        Entry(ByteArray(32).also { rng.nextBytes(it) }, device(ctx))

    /** The link's key is in the code now: calls billed to [billing] use it from here on. */
    fun commitLink(ctx: Context, billing: String, entry: Entry): Boolean =
        prefs(ctx).edit().putString("sk_key_${k(billing)}", Base64.getEncoder().encodeToString(entry.key))
            .putLong("sk_at_${k(billing)}", now()).commit()

    /** A fresh key for sealing a K1. */
    fun ephemeral(): BigInteger = BigInteger(256, rng).mod(Secp.domain.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)

    fun iv(): ByteArray = ByteArray(12).also { rng.nextBytes(it) }

    /** Requests from the account [wrapped] are billed to [billing]. */
    fun setPayer(ctx: Context, wrapped: String, billing: String) =
        prefs(ctx).edit().putString("sk_payer_${k(wrapped)}", billing).apply()

    private fun keyOf(ctx: Context, addr: String): ByteArray? {
        val billing = prefs(ctx).getString("sk_payer_${k(addr)}", null) ?: addr
        return prefs(ctx).getString("sk_key_${k(billing)}", null)?.let { Base64.getDecoder().decode(it) }
    }

    fun linked(ctx: Context, addr: String): Boolean = keyOf(ctx, addr) != null

    /** [uri] with the link tag after its frame; unchanged (and noted as a free request) without a link. */
    fun wrapTel(ctx: Context, uri: Uri): Uri {
        val key = Session.address?.let { keyOf(ctx, it) }
        if (key == null || Prefs.gridCaps(ctx) and GridCaps.REQUEST_AUTH_V1 == 0) {
            prefs(ctx).edit().putLong("sk_free_at", Prefs.pendingFlashAt(ctx)).apply()
            return uri
        }
        // The whole dial string, '#' included (Uri.parse reads what follows a bare '#' as a fragment).
        val ssp = Uri.decode(uri.toString().substringAfter(':'))
        val cut = ssp.indexOf(",*+").let { if (it < 0) ssp.length else it }
        val frame = ssp.substring(0, cut).substringAfter(",,", "").filter { it.isDigit() || it == '*' || it == '#' }
        val device = device(ctx)
        val t = "%010d".format(now())
        val mac = BigInteger(1, RequestAuth.hmac(key, "$device|$t|$frame".toByteArray()))
            .mod(BigInteger.TEN.pow(8)).toString().padStart(8, '0')
        return Uri.parse("tel:" + Uri.encode(ssp.substring(0, cut) + ",*79$device$t$mac#" + ssp.substring(cut), ",*+"))
    }

    /** When the last request that went out without a link was armed. */
    fun freeRequestAt(ctx: Context): Long = prefs(ctx).getLong("sk_free_at", 0L)

    /** The line answered a request. */
    fun noteAccepted(ctx: Context) = prefs(ctx).edit().putLong("sk_ok_at", now()).apply()

    /** The line refused a linked request for want of credit. */
    fun noteRefused(ctx: Context) = prefs(ctx).edit().putLong("sk_no_at", now()).apply()

    private fun at(ctx: Context, key: String) = prefs(ctx).getLong(key, 0L)

    /** Whether the refused-credit card stands: no answer and no dismissal since the refusal. */
    fun refusedCardShown(ctx: Context): Boolean =
        RelinkRule.refusedCard(at(ctx, "sk_no_at"), at(ctx, "sk_ok_at"), at(ctx, "sk_no_seen_at"))

    fun dismissRefused(ctx: Context) = prefs(ctx).edit().putLong("sk_no_seen_at", now()).apply()

    /** Whether to ask for a new link for [addr]: the line refused it since it was linked, and answers again. */
    fun shouldPromptRelink(ctx: Context, addr: String): Boolean {
        val refused = at(ctx, "sk_no_at")
        return RelinkRule.show(linked(ctx, addr) && refused > at(ctx, "sk_at_${k(addr)}"),
            refused, at(ctx, "sk_ok_at"), at(ctx, "sk_prompt_${k(addr)}"))
    }

    fun notePrompted(ctx: Context, addr: String) = prefs(ctx).edit().putLong("sk_prompt_${k(addr)}", now()).apply()
}
