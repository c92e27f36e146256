package network.minutes.hardline.hlp

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.Ed25519Hd
import network.minutes.hardline.crypto.Keccak
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xrp

import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * A credit link is an EIP-191 signature by the billing key over a fixed message, optionally with
 * per-chain proofs that the linked addresses come from the same seed.
 */
object CreditLink {

    /** The tag of an Ethereum item, proved with the EIP-191 signature. */
    const val EVM_TAG = 'e'

    /** The top-up page. */
    const val TOPUP_URL = "https://credithub.example/topup"

    /** The payload format version. */
    const val VERSION = "L1"

    /** How long a link stays valid after it is signed: 23 hours. */
    const val FRESH_SECONDS: Long = 23L * 3600

    /** The BIP32 hardened-index offset. */
    private const val H = 2147483648L

    /**
     * A signed credit link: the billing address, the signing time, the linked
     * items and the dot-separated payload.
     */
    data class Signed(
        val billing: String,
        val time: Long,
        val items: List<Item>,
        val payload: String,
        /** Optional extra value, appended to the URL as `k`. */
        val k1: String? = null,
    ) {
        /** True from ten minutes before [time] until [FRESH_SECONDS] after it. */
        fun fresh(now: Long = System.currentTimeMillis() / 1000): Boolean =
            now - time in -600L..FRESH_SECONDS

        /**
         * The whole link: `https://credithub.example/topup?a=0xADDRESS#link=PAYLOAD`,
         * with `&k=VALUE` when [k1] is set.
         */
        fun url(): String = "$TOPUP_URL?a=$billing#link=$payload" +
                (k1?.let { "&k=$it" } ?: "")
    }

    /**
     * One address to sign for: its chain's tag, the chain name, the address
     * and, once made, its native proof.
     */
    data class Item(val tag: Char, val chain: String, val address: String, val proof: String? = null)

    /**
     * A signature request whose message has been fixed and whose signing is
     * not yet done.
     */
    class Pending(
        val billing: String,
        val time: Long,
        val items: List<Item>,
        /** The exact string to sign with personal_sign. */
        val message: String,
    )

    /** The most recent credit link, if one was stored. */
    @Volatile
    var last: Signed? = null

    /** The stored credit link for [address], if it is still fresh. */
    fun current(address: String?): Signed? =
        last?.takeIf { address != null && it.billing == address.lowercase() && it.fresh() }

    /** The tag letter for each chain. */
    val TAGS: Map<String, Char> = mapOf(
        "BTC" to 'b', "LTC" to 'l', "DOGE" to 'd', "XRP" to 'x', "TRX" to 't',
        "SOL" to 's', "ADA" to 'a', "ATOM" to 'c', "XLM" to 'g', "XTZ" to 'z',
        "NEAR" to 'n', "TON" to 'o', "BCH" to 'h', "XNO" to 'k', "NIGHT" to 'm',
    )

    /** The entry an item travels by: BCH addresses in their bare form, everything else unchanged. */
    @JvmStatic
    fun entryOf(tag: Char, address: String): String =
        if (tag == 'h') Bch.bare(address) ?: address else address

    /**
     * Sign [items] for the top-up page with the billing key [priv].
     *
     * When [seed] is given, each item also carries the native proof for the
     * account at [index].
     */
    @JvmOverloads
    fun sign(
        priv: BigInteger,
        items: List<Item>,
        time: Long,
        seed: ByteArray? = null,
        index: Long = 0L,
        prv: Ada.XPrv? = null,
    ): Signed {
        val billing = Hlp.toHex(Secp.ethAddress(priv)).lowercase()
        var linked = items
            .filter { !it.address.isBlank() && it.address.lowercase() != billing } // never sign for the billing address
            .distinctBy { it.address.lowercase() }
        // The addresses are sorted before joining, so the signed message does not depend on item
        // order. The sort is case-sensitive on the addresses as given.
        val msg = message(billing, linked.map { it.address }, time)
        val sig = Secp.sign(personalDigest(msg), priv)
        val ethSig = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(u32(sig.r) + u32(sig.s) + byteArrayOf((sig.recId + 27).toByte()))
        if (seed != null) {
            // The proofs are made after the billing signature, over the same msg. An item whose
            // proof is null is written without the "~" suffix.
            linked = linked.map { it.copy(proof = prove(seed, index, it, msg, prv)) }
        }
        // The payload is "L1", the billing hex without 0x, the time, the signature, then one
        // tag+address entry per item, all joined by dots.
        val body = (listOf(VERSION, billing.removePrefix("0x"), time.toString(), ethSig) +
                linked.map { "${it.tag}${it.address}${it.proof?.let { p -> "~$p" } ?: ""}" }).joinToString(".")
        return Signed(billing, time, linked, body)
    }

    /** The exact string the Ethereum signature is over. */
    fun message(billing: String, addresses: List<String>, time: Long): String =
        "CREDITHUB credit link v1\n$billing\n${addresses.sorted().joinToString("\n")}\n$time"

    /** The EIP-191 personal_sign digest of [msg]. */
    fun personalDigest(msg: String): ByteArray {
        val bytes = msg.toByteArray(Charsets.UTF_8)
        val prefix = "Ethereum Signed Message:\n${bytes.size}".toByteArray(Charsets.US_ASCII)
        // The leading byte 25 (0x19) and the prefix make the EIP-191 personal message. The length
        // is the UTF-8 byte count, not the character count: a 3-character message holding "é" is
        // prefixed with 4.
        return Keccak.k256(byteArrayOf(25) + prefix + bytes)
    }

    /** Fix what is to be signed, without signing it. */
    fun prepare(billing: String, items: List<Item>, time: Long): Pending {
        val b = billing.lowercase()
        val unique = LinkedHashMap<String, Item>()
        for (item in items) {
            if (item.address.isBlank()) continue
            if (item.address.lowercase() == b) continue // never sign for the billing address
            // getOrPut keeps the first item for each case-insensitive address, in the order the
            // items first appear.
            unique.getOrPut(item.address.lowercase()) { item }
        }
        val clean = unique.values.toList()
        return Pending(b, time, clean, message(b, clean.map { it.address }, time))
    }

    /** The EIP-191 signature of [msg] by [priv], base64url, with v = 27 + recovery id. */
    fun evmProof(priv: BigInteger, msg: String): String {
        val sig = Secp.sign(personalDigest(msg), priv)
        return b64(u32(sig.r) + u32(sig.s) + byteArrayOf((sig.recId + 27).toByte()))
    }

    /**
     * Check an externally made EIP-191 signature of [msg] against [address]
     * and encode it like [evmProof].
     */
    fun evmProofOf(address: String, msg: String, r: BigInteger, s: BigInteger, v: Int): String {
        val recId = if (v >= 27) v - 27 else v
        val recovered = Secp.recover(personalDigest(msg), r, s, recId)
            ?: error("EVM proof does not recover")
        require(Hlp.toHex(recovered).lowercase() == address.lowercase()) { "EVM proof is not by $address" }
        return b64(u32(r) + u32(s) + byteArrayOf((recId + 27).toByte()))
    }

    /**
     * Finish a pending signature with the EIP-191 signature and the native
     * proofs the provider produced.
     *
     * The EIP-191 signature is checked against the billing address first.
     */
    fun finish(p: Pending, rsv: ByteArray, proofs: Map<String, String>): Signed {
        // 65 bytes means r (32), then s (32), then v (1).
        require(rsv.size == 65) { "billing signature must be 65 bytes" }
        val r = BigInteger(1, rsv.copyOfRange(0, 32))
        val s = BigInteger(1, rsv.copyOfRange(32, 64))
        // Kotlin bytes are signed, so the mask keeps v in 0..255.
        val v = rsv[64].toInt() and 0xFF
        // Either convention is accepted: v of 27 or 28, or a bare recovery id of 0 or 1. The
        // stored signature is always re-encoded as 27 + recovery id.
        val recId = if (v >= 27) v - 27 else v
        val recovered = Secp.recover(personalDigest(p.message), r, s, recId)
            ?: error("billing signature does not recover")
        // p.billing was lowercased in prepare, so only the recovered address needs lowercasing
        // here.
        require(Hlp.toHex(recovered).lowercase() == p.billing) {
            "billing signature is not by the billing address"
        }
        // re-encode with v = 27 + recovery id
        val sig = u32(r) + u32(s) + byteArrayOf((recId + 27).toByte())
        // Proofs are looked up by the item's exact address string. An item with no entry gets a
        // null proof.
        val items = p.items.map { it.copy(proof = proofs[it.address]) }
        val body = (listOf(VERSION, p.billing.removePrefix("0x"), p.time.toString(), b64(sig)) +
                items.map { "${it.tag}${it.address}${it.proof ?: ""}" }).joinToString(".")
        return Signed(p.billing, p.time, items, body)
    }

    /** Sign a pending message with a key held here, and finish it. */
    fun finishWithKey(
        p: Pending,
        billingPriv: BigInteger,
        proofs: Map<String, String>,
    ): Signed {
        val billing = Hlp.toHex(Secp.ethAddress(billingPriv)).lowercase()
        // A wrong key fails here with its own message, before any signing.
        require(billing == p.billing) { "not the billing key" }
        val sig = Secp.sign(personalDigest(p.message), billingPriv)
        val rsv = u32(sig.r) + u32(sig.s) + byteArrayOf((sig.recId + 27).toByte())
        return finish(p, rsv, proofs)
    }

    /**
     * The native proof that [it]'s address comes from [seed] at [index]: a
     * signature over [msg] by that address's key, base64url. Null when the
     * seed does not derive the address, the chain is unknown or signing fails.
     * Cardano items need [prv].
     */
    fun prove(seed: ByteArray, index: Long, it: Item, msg: String, prv: Ada.XPrv? = null): String? {
        val bytes = msg.toByteArray(Charsets.UTF_8)

        // secp256k1 signature over SHA-256 of the message, only for the item's own address
        fun secp(key: BigInteger, address: String): String? {
            // The key's derived address must equal the item's address exactly, case included.
            // Otherwise no proof is made.
            if (address != it.address) return null
            val sig = Secp.sign(MessageDigest.getInstance("SHA-256").digest(bytes), key)
            // Unlike the EVM proofs, v here is the bare recovery id, without 27 added.
            return b64(u32(sig.r) + u32(sig.s) + byteArrayOf(sig.recId.toByte()))
        }

        // Any exception while deriving or signing becomes null, so one failing chain only leaves
        // that item unproved and does not stop sign.
        return try {
            when (it.tag) {
                'a' -> if (prv == null) null else {
                    val pub = Ada.publicKey(prv)
                    // Blake2b-224 of the 32-byte public key must equal the key hash carried in the
                    // address. The public key is prepended to the signature so the proof can be
                    // checked without it.
                    val keyHash = FullStateFlashRequestFrame.adaKeyHash(it.address)
                    val digest = Blake2bDigest(224)
                    digest.update(pub, 0, 32)
                    val hash = ByteArray(28)
                    digest.doFinal(hash, 0)
                    if (!hash.contentEquals(keyHash)) null else b64(pub + Ada.sign(prv, bytes))
                }
                'b' -> secp(
                    Bip32.derivePath(seed, longArrayOf(H + 84, H, H, 0L, index)).key,
                    Btc.bitcoin(seed, index),
                )
                'c' -> AcctChains.linkProof(AcctChains.Chain.ATOM, seed, index, it.address, msg)
                'd' -> {
                    val key = Bip32.derivePath(seed, longArrayOf(H + 44, H + 3, H, 0L, index)).key
                    secp(key, Base58.checkEncode(byteArrayOf(30) + hash160(Secp.pubCompressed(key))))
                }
                EVM_TAG -> {
                    val key = Bip32.ethKey(seed, index)
                    // This only matches when it.address is lowercase hex with 0x, because the
                    // derived address is lowercased and the item's is not.
                    if (Hlp.toHex(Secp.ethAddress(key)).lowercase() != it.address) null else evmProof(key, msg)
                }
                'g' -> AcctChains.linkProof(AcctChains.Chain.XLM, seed, index, it.address, msg)
                'h' -> Bch.linkProof(seed, index, it.address, msg)
                'k' -> Nano.linkProof(seed, index, it.address, msg)
                'l' -> secp(
                    Bip32.derivePath(seed, longArrayOf(H + 84, H + 2, H, 0L, index)).key,
                    Btc.litecoin(seed, index),
                )
                'm' -> Midnight.linkProof(seed, index, it.address, msg)
                'n' -> AcctChains.linkProof(AcctChains.Chain.NEAR, seed, index, it.address, msg)
                'o' -> AcctChains.linkProof(AcctChains.Chain.TON, seed, index, it.address, msg)
                's' -> {
                    val key = Sol.privateKey(seed, index)
                    // The Solana proof is a bare ed25519 signature over the raw message bytes, not
                    // over a digest.
                    if (Sol.addressOf(Sol.publicKey(key)) != it.address) null else b64(Ed25519Hd.sign(key, bytes))
                }
                't' -> {
                    val key = Trx.privKey(seed, index)
                    secp(key, Trx.addressFromPriv(key))
                }
                'x' -> secp(Xrp.privKey(seed, index), Xrp.address(seed, index))
                'z' -> AcctChains.linkProof(AcctChains.Chain.XTZ, seed, index, it.address, msg)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Base64url without padding never yields '.', '+', '/' or '=', so its output can't break the
     * dot-separated payload or the URL.
     */
    private fun b64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** RIPEMD-160 of SHA-256. */
    private fun hash160(data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
        val digest = RIPEMD160Digest()
        digest.update(sha, 0, sha.size)
        val out = ByteArray(20)
        digest.doFinal(out, 0)
        return out
    }

    /** [value] as exactly 32 big-endian bytes. */
    private fun u32(value: BigInteger): ByteArray {
        // BigInteger.toByteArray is two's complement, so a 256-bit value with its top bit set
        // comes back as 33 bytes with a leading zero byte, and a small value comes back shorter
        // than 32.
        var bytes = value.toByteArray()
        if (bytes.size > 32) {
            bytes = bytes.copyOfRange(bytes.size - 32, bytes.size)
        }
        // Left-pads with zeros to a fixed 32 bytes. For example, a 31-byte r becomes one zero byte
        // followed by those 31 bytes, so r, s and v always sit at offsets 0, 32 and 64.
        return ByteArray(32 - bytes.size) + bytes
    }
}
