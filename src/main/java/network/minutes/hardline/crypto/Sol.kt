package network.minutes.hardline.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Solana: ed25519 keys on m/44'/501'/index'/0', base58 addresses, and legacy-format transactions
 * signed against the wallet's durable nonce account, so that they stay valid for the whole call.
 *
 * Every transaction here opens with AdvanceNonceAccount on the wallet's nonce account, whose
 * address is derived from the wallet's own address (createAccountWithSeed, seed [NONCE_SEED]) and
 * whose authority is the wallet itself. The compact form the line rebuilds the transaction from is
 * kind (0 SOL send, 1 USDC send, 2 USDC send that opens the payee's token account, 3 cancel,
 * 4 setup) || signer key (32) || signature (64) || nonce value (32), then for a send the payee (32)
 * and the amount, for a setup the pool index byte and the rent, each amount as an LEB128 varint.
 */
object Sol {

    private const val NONCE_SEED = "nonce"
    private const val NONCE_SPACE = 80L
    private val SYSTEM = ByteArray(32)
    private val RECENT_BLOCKHASHES = base58Decode("SysvarRecentB1ockHashes11111111111111111111")
    private val RENT = base58Decode("SysvarRent111111111111111111111111111111111")
    private val TOKEN = base58Decode("TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA")
    private val ATA = base58Decode("ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL")
    private val USDC = base58Decode("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")

    /**
     * The key of the line's nonce pool, which signs the pool nonce that a setup spends. The first
     * commit doesn't hold it, so setups are refused until it is set.
     */
    private val POOL_AUTHORITY: ByteArray? = null

    /** [raw] is the wire transaction, [compact] the form above, [txid] the base58 signature. */
    class Signed(val raw: ByteArray, val compact: ByteArray, val txid: String, val sigHex: String)

    fun privateKey(seed: ByteArray, index: Long): ByteArray = Ed25519Hd.derive(seed, intArrayOf(44, 501, index.toInt(), 0))

    fun publicKey(priv: ByteArray): ByteArray = Ed25519Hd.publicKey(priv)

    fun addressOf(pub: ByteArray): String = base58Encode(pub)

    fun address(seed: ByteArray, index: Long): String = addressOf(publicKey(privateKey(seed, index)))

    fun base58Encode(b: ByteArray): String = network.minutes.hardline.hw.ledger.crypto.Base58.btc.encode(b)

    fun base58Decode(s: String): ByteArray = network.minutes.hardline.hw.ledger.crypto.Base58.btc.decode(s)

    /** The wallet's durable nonce account: createAccountWithSeed from [ownAddr] with seed [NONCE_SEED]. */
    fun nonceAccountAddress(ownAddr: String): String = base58Encode(nonceAccount(key32(ownAddr)))

    fun signSolSend(seed: ByteArray, dest: String, lamports: Long, nonce: String, index: Long): Signed =
        signWith(seed, index) { solSendMessageFor(it, dest, lamports, nonce) to { pub, sig -> finishSolSend(pub, dest, lamports, nonce, sig) } }

    fun signUsdcSend(seed: ByteArray, dest: String, units: Long, payeeMissing: Boolean, nonce: String, index: Long): Signed =
        signWith(seed, index) {
            usdcSendMessageFor(it, dest, units, payeeMissing, nonce) to { pub, sig -> finishUsdcSend(pub, dest, units, payeeMissing, nonce, sig) }
        }

    fun signCancel(seed: ByteArray, nonce: String, index: Long): Signed =
        signWith(seed, index) { cancelMessageFor(it, nonce) to { pub, sig -> finishCancel(pub, nonce, sig) } }

    /**
     * Creates and initialises the wallet's nonce account with [rentLamports], spending pool nonce
     * [k] (value [poolNonce]); the line adds the pool's signature, so this goes in compact form.
     */
    fun signSetup(seed: ByteArray, k: Int, poolNonce: String, rentLamports: Long, index: Long): Signed {
        val authority = POOL_AUTHORITY ?: error("Solana setup is not switched on yet (no pool authority)")
        val priv = privateKey(seed, index)
        val pub = publicKey(priv)
        val nonceAcct = nonceAccount(pub)
        val message = message(pub, poolNonce, listOf(
            advance(withSeed(authority, "pool$k"), authority),
            Ix(SYSTEM, listOf(Meta(pub, true, true), Meta(nonceAcct, false, true), Meta(pub, true, false)),
                le(3, 4) + pub + le(NONCE_SEED.length.toLong(), 8) + NONCE_SEED.toByteArray() + le(rentLamports, 8) +
                    le(NONCE_SPACE, 8) + SYSTEM),
            Ix(SYSTEM, listOf(Meta(nonceAcct, false, true), Meta(RECENT_BLOCKHASHES, false, false), Meta(RENT, false, false)),
                le(6, 4) + pub),
        ))
        val sig = Ed25519Hd.sign(priv, message)
        return signed(byteArrayOf(2) + sig + ByteArray(64) + message, sig, 4, pub, poolNonce,
            byteArrayOf(k.toByte()) + Leb128.write(rentLamports))
    }

    fun solSendMessageFor(pub: ByteArray, dest: String, lamports: Long, nonce: String): ByteArray =
        message(pub, nonce, listOf(
            advance(nonceAccount(pub), pub),
            Ix(SYSTEM, listOf(Meta(pub, true, true), Meta(key32(dest), false, true)), le(2, 4) + le(lamports, 8)),
        ))

    fun finishSolSend(pub: ByteArray, dest: String, lamports: Long, nonce: String, sig: ByteArray): Signed =
        finish(solSendMessageFor(pub, dest, lamports, nonce), sig, 0, pub, nonce, key32(dest) + Leb128.write(lamports))

    /** USDC by TransferChecked between the two owners' associated token accounts. */
    fun usdcSendMessageFor(pub: ByteArray, dest: String, units: Long, payeeMissing: Boolean, nonce: String): ByteArray {
        val owner = key32(dest)
        val to = ata(owner)
        return message(pub, nonce, listOfNotNull(
            advance(nonceAccount(pub), pub),
            // CreateIdempotent: opens the payee's token account, paid by the sender.
            if (payeeMissing) Ix(ATA, listOf(Meta(pub, true, true), Meta(to, false, true), Meta(owner, false, false),
                Meta(USDC, false, false), Meta(SYSTEM, false, false), Meta(TOKEN, false, false)), byteArrayOf(1)) else null,
            Ix(TOKEN, listOf(Meta(ata(pub), false, true), Meta(USDC, false, false), Meta(to, false, true), Meta(pub, true, false)),
                byteArrayOf(12) + le(units, 8) + byteArrayOf(6)),
        ))
    }

    fun finishUsdcSend(pub: ByteArray, dest: String, units: Long, payeeMissing: Boolean, nonce: String, sig: ByteArray): Signed =
        finish(usdcSendMessageFor(pub, dest, units, payeeMissing, nonce), sig, if (payeeMissing) 2 else 1, pub, nonce,
            key32(dest) + Leb128.write(units))

    /** Only advances the nonce, so a send signed against it can never land. */
    fun cancelMessageFor(pub: ByteArray, nonce: String): ByteArray = message(pub, nonce, listOf(advance(nonceAccount(pub), pub)))

    fun finishCancel(pub: ByteArray, nonce: String, sig: ByteArray): Signed =
        finish(cancelMessageFor(pub, nonce), sig, 3, pub, nonce, ByteArray(0))

    private class Meta(val key: ByteArray, val signer: Boolean, val writable: Boolean)
    private class Ix(val program: ByteArray, val accounts: List<Meta>, val data: ByteArray)

    private fun advance(nonceAcct: ByteArray, authority: ByteArray) = Ix(SYSTEM,
        listOf(Meta(nonceAcct, false, true), Meta(RECENT_BLOCKHASHES, false, false), Meta(authority, true, false)), le(4, 4))

    private fun signWith(seed: ByteArray, index: Long, build: (ByteArray) -> Pair<ByteArray, (ByteArray, ByteArray) -> Signed>): Signed {
        val priv = privateKey(seed, index)
        val pub = publicKey(priv)
        val (message, finish) = build(pub)
        return finish(pub, Ed25519Hd.sign(priv, message))
    }

    /** One-signer transaction: the signature must verify over [message] against [pub]. */
    private fun finish(message: ByteArray, sig: ByteArray, kind: Int, pub: ByteArray, nonce: String, tail: ByteArray): Signed {
        require(sig.size == 64 && org.bouncycastle.crypto.signers.Ed25519Signer().run {
            init(false, org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(pub, 0))
            update(message, 0, message.size)
            verifySignature(sig)
        }) { "signature does not verify" }
        return signed(byteArrayOf(1) + sig + message, sig, kind, pub, nonce, tail)
    }

    private fun signed(raw: ByteArray, sig: ByteArray, kind: Int, pub: ByteArray, nonce: String, tail: ByteArray) =
        Signed(raw, byteArrayOf(kind.toByte()) + pub + sig + key32(nonce) + tail, base58Encode(sig), sig.joinToString("") { "%02x".format(it) })

    /**
     * Legacy message: the fee payer first, then signer-writable, signer-read-only, writable and
     * read-only keys (programs last among those), each key once with its flags merged.
     */
    private fun message(payer: ByteArray, blockhash: String, ixs: List<Ix>): ByteArray {
        val metas = listOf(Meta(payer, true, true)) + ixs.flatMap { it.accounts } + ixs.map { Meta(it.program, false, false) }
        val keys = ArrayList<Meta>()
        for (m in metas) {
            val i = keys.indexOfFirst { it.key.contentEquals(m.key) }
            if (i < 0) keys += m else keys[i] = Meta(m.key, keys[i].signer || m.signer, keys[i].writable || m.writable)
        }
        val ordered = keys.take(1) + keys.drop(1).sortedBy { (if (it.signer) 0 else 2) + (if (it.writable) 0 else 1) }
        fun idx(k: ByteArray) = ordered.indexOfFirst { it.key.contentEquals(k) }.toByte()
        val o = ByteArrayOutputStream()
        o.write(byteArrayOf(
            ordered.count { it.signer }.toByte(), ordered.count { it.signer && !it.writable }.toByte(),
            ordered.count { !it.signer && !it.writable }.toByte(),
        ))
        o.write(shortVec(ordered.size)); ordered.forEach { o.write(it.key) }
        o.write(key32(blockhash))
        o.write(shortVec(ixs.size))
        for (ix in ixs) {
            o.write(idx(ix.program).toInt())
            o.write(shortVec(ix.accounts.size)); ix.accounts.forEach { o.write(idx(it.key).toInt()) }
            o.write(shortVec(ix.data.size)); o.write(ix.data)
        }
        return o.toByteArray()
    }

    private fun nonceAccount(owner: ByteArray) = withSeed(owner, NONCE_SEED)

    private fun withSeed(base: ByteArray, seed: String): ByteArray = sha256(base + seed.toByteArray() + SYSTEM)

    /** The associated token account of [owner] for USDC: the first off-curve program address. */
    private fun ata(owner: ByteArray): ByteArray {
        for (bump in 255 downTo 0) {
            val h = sha256(owner + TOKEN + USDC + byteArrayOf(bump.toByte()) + ATA + "ProgramDerivedAddress".toByteArray())
            if (!org.bouncycastle.math.ec.rfc8032.Ed25519.validatePublicKeyPartial(h, 0)) return h
        }
        error("no program address")
    }

    private fun key32(s: String): ByteArray = base58Decode(s).also { require(it.size == 32) { "not a 32-byte key" } }

    private fun shortVec(n: Int): ByteArray = if (n < 0x80) byteArrayOf(n.toByte()) else byteArrayOf((n or 0x80).toByte(), (n shr 7).toByte())

    private fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }

    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
}
