package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.FlashStateCodec
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.RequestAuth
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Call replies for the hidden wallet that arrive while it is closed. Its requests are armed in
 * [HiddenStore], so the reply can't be filed; it is sealed instead (ECIES on secp256k1: ephemeral
 * pub33 ‖ IV ‖ AES-256-GCM) to the drop key in the plain prefs, and [collect] opens and files it
 * when the hidden wallet opens again.
 *
 * A drop key is always present: the hidden wallet's while it arms a request, else a random one,
 * so the plain prefs never tell whether a hidden wallet exists.
 */
object EchoDrop {

    private const val KEY = "echo_drop_pub"
    private const val FILE = "echo_drop"
    private val rng = SecureRandom()
    @Volatile private var app: Context? = null

    private fun plain(ctx: Context) = HiddenStore.plain(ctx)
    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /** The hidden wallet's drop key, derived from its seed. */
    fun privFor(seed: ByteArray): BigInteger =
        BigInteger(1, RequestAuth.hkdf(seed, "Hardline echo drop v1".toByteArray(), "priv".toByteArray()))
            .mod(Secp.domain.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)

    fun pubOf(priv: BigInteger): ByteArray = Secp.pubCompressed(priv)

    private fun randomPub(): ByteArray = pubOf(BigInteger(256, rng).mod(Secp.domain.n.subtract(BigInteger.ONE)).add(BigInteger.ONE))

    private fun setPub(ctx: Context, pub: ByteArray) =
        plain(ctx).edit().putString(KEY, Base64.getEncoder().encodeToString(pub)).commit()

    /** Makes sure a drop key is present (a random one on a fresh install). */
    fun ensure(ctx: Context) {
        app = ctx.applicationContext
        if (plain(ctx).getString(KEY, null) == null) setPub(ctx, randomPub())
    }

    /** A request was armed: replies now seal to the hidden wallet if it is open, else to a random key. */
    fun onArm(ctx: Context) { setPub(ctx, HiddenStore.dropPublic() ?: randomPub()) }

    /** Whether a drop key is there to seal to. */
    fun sealing(): Boolean = app?.let { plain(it).getString(KEY, null) != null } ?: false

    fun sealBalance(ctx: Context, value: String, at: Long) =
        seal(ctx, JSONObject().put("k", "b").put("v", value).put("at", at))

    fun sealSeries(ctx: Context, chainCode: String, fmtVer: Int, bytes: ByteArray, at: Long) =
        seal(ctx, JSONObject().put("k", "s").put("c", chainCode).put("f", fmtVer)
            .put("b", Base64.getEncoder().encodeToString(bytes)).put("at", at))

    fun sealConfirm(ctx: Context, number: String, at: Long) =
        seal(ctx, JSONObject().put("k", "c").put("n", number).put("at", at))

    /** A received series buffer with all but its last frame zeroed; the last one still tells a resent copy. */
    fun scrubBuffer(s: String): String = "0".repeat((s.length - 10).coerceAtLeast(0)) + s.takeLast(10)

    private fun aes(shared: ByteArray, ephPub: ByteArray, mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(RequestAuth.hkdf(shared, "Hardline echo drop v1".toByteArray(), ephPub), "AES"),
                GCMParameterSpec(128, iv))
        }

    private fun seal(ctx: Context, o: JSONObject) {
        val pubB64 = plain(ctx).getString(KEY, null) ?: return
        val to = Secp.domain.curve.decodePoint(Base64.getDecoder().decode(pubB64))
        val eph = BigInteger(256, rng).mod(Secp.domain.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val ephPub = pubOf(eph)
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val shared = to.multiply(eph).normalize().affineXCoord.encoded
        val sealed = aes(shared, ephPub, Cipher.ENCRYPT_MODE, iv).doFinal(o.put("rx", System.currentTimeMillis()).toString().toByteArray())
        synchronized(this) { file(ctx).appendText(Base64.getEncoder().encodeToString(ephPub + iv + sealed) + "\n") }
    }

    private fun open(priv: BigInteger, line: String): JSONObject? = try {
        val raw = Base64.getDecoder().decode(line)
        val ephPub = raw.copyOfRange(0, 33)
        val shared = Secp.domain.curve.decodePoint(ephPub).multiply(priv).normalize().affineXCoord.encoded
        JSONObject(String(aes(shared, ephPub, Cipher.DECRYPT_MODE, raw.copyOfRange(33, 45))
            .doFinal(raw.copyOfRange(45, raw.size))))
    } catch (_: Exception) { null }

    /** Opens the replies sealed to [seed]'s drop key and files those that answer its armed requests. */
    fun collect(ctx: Context, seed: ByteArray) {
        val priv = privFor(seed)
        val mine = ArrayList<JSONObject>()
        synchronized(this) {
            val f = file(ctx)
            if (!f.exists()) return
            val kept = ArrayList<String>()
            for (line in f.readLines()) if (line.isNotBlank()) open(priv, line)?.let { mine.add(it) } ?: kept.add(line)
            f.writeText(kept.joinToString("") { it + "\n" })
        }
        for (o in mine) try { fileReply(ctx, o) } catch (_: Exception) {}
    }

    // Runs with the hidden store open, so the pending request reads back; a reply files only
    // against the request whose armed mark carries its time.
    private fun fileReply(ctx: Context, o: JSONObject) {
        val p = HiddenStore.prefs(ctx)
        val at = o.getLong("at")
        when (o.getString("k")) {
            "b" -> {
                val key = Prefs.pendingBalanceEchoKey(ctx) ?: return
                if (p.getLong("bal_echo_armed", 0L) != at) return
                Prefs.setEchoBalance(ctx, key, o.getString("v"), o.getLong("rx") / 1000)
                Prefs.setEchoBalanceReqAt(ctx, key, at)
                Prefs.clearPendingBalanceEcho(ctx)
            }
            "c" -> {
                // Only an inclusion is filed late; a resend or nonce reply is stale by now.
                val txid = Prefs.pendingConfirmTxid(ctx) ?: return
                if (p.getLong("confirm_pending_armed", 0L) != at) return
                if (FlashCliCodec.parseConfirmation(o.getString("n"))?.matches(txid) != true) return
                Prefs.setConfirmResult(ctx, "included", txid, Prefs.pendingConfirmNet(ctx))
                Prefs.clearPendingConfirm(ctx)
                History.adoptOutcome(ctx, txid, "included")
            }
            "s" -> {
                val addr = Prefs.pendingFullFlashAddr(ctx) ?: return
                if (p.getLong("ff_armed", 0L) != at) return
                val chain = o.getString("c")
                val b = Base64.getDecoder().decode(o.getString("b"))
                val hls2 = when (o.getInt("f")) {
                    3 -> FlashStateCodec.buildHls2V3(chain, addr, b)
                    4 -> DialPlan.applySigned(ctx, addr, b)
                    5, 6 -> "B:" + Hlp.toHex(b).removePrefix("0x")
                    else -> FlashStateCodec.buildHls2V2(chain, addr, b, o.getLong("rx") / 1000)
                } ?: return
                Prefs.setFullFlashResult(ctx, chain, hls2)
                Prefs.clearPendingFullFlash(ctx)
            }
        }
    }
}
