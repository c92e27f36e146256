/*
 * Turns a hardware wallet's per-chain addresses into credit-link items and into signed-message
 * proofs. For each supported chain, proof has the device sign the UTF-8 message, then rebuilds
 * that chain's signed-message digest or envelope locally. It returns a tagged base64url string
 * only after the signature recovers or verifies to the descriptor's key or address. The EVM paths
 * serve k1 auth replies, billing signatures and EVM proof lines, and they try both recovery ids.
 * All device signing goes through msg, which uses a native HwMessageSigner when there is one and
 * otherwise adapts the core signMessage API through CoreMessages.
 */
package network.minutes.hardline.hw

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import network.minutes.hardline.crypto.Keccak
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.RequestAuth
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.MessageFormat
import network.minutes.hardline.hw.qr.Cip8

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object HwCreditLink {

    /**
     * One-character tag per chain. items walks this map in insertion order, so only chains listed
     * here get items, and they come out in this order.
     */
    val TAG = mapOf(
        HwChain.BTC to 'b',
        HwChain.LTC to 'l',
        HwChain.DOGE to 'd',
        HwChain.XRP to 'x',
        HwChain.TRX to 't',
        HwChain.SOL to 's',
        HwChain.ADA to 'a',
        HwChain.BCH to 'h',
    )

    /**
     * Display names for the items. A chain missing here falls back to its enum name.
     */
    private val NAMES = mapOf(
        HwChain.BTC to "Bitcoin",
        HwChain.LTC to "Litecoin",
        HwChain.DOGE to "Dogecoin",
        HwChain.XRP to "XRP",
        HwChain.TRX to "Tron",
        HwChain.SOL to "Solana",
        HwChain.ADA to "Cardano",
        HwChain.BCH to "Bitcoin Cash",
    )

    /**
     * Uses the signer itself when it already implements HwMessageSigner; otherwise it wraps it in
     * CoreMessages.
     */
    private fun msg(s: HardwareSigner): HwMessageSigner =
        s as? HwMessageSigner ?: CoreMessages(s)

    /** One item per tagged chain that [d] has an address for. */
    fun items(d: HwDescriptor, cap: Long): List<CreditLink.Item> = TAG.mapNotNull { (chain, tag) ->
        val addr = d.addr(chain, cap) ?: return@mapNotNull null
        // The entry pairs the tag with the raw address string for that chain at this cap.
        CreditLink.Item(tag, NAMES[chain] ?: chain.name, CreditLink.entryOf(tag, addr.address))
    }

    /**
     * A signed-message proof for [chain], or null when [d] has no address for it, the
     * chain has no message proof, or the device cannot sign messages on it. When the
     * device asks for blind signing, [onBlindSigning] is told and null is returned.
     * A signature that does not verify against the address throws.
     */
    fun proof(
        s: HardwareSigner, d: HwDescriptor, cap: Long, chain: HwChain, message: String,
        onBlindSigning: (HwChain) -> Unit = {},
    ): String? {
        // No address at this cap means no proof, and the device is never asked to sign.
        val addr = d.addr(chain, cap) ?: return null
        val path = HdPath.parse(addr.path)
        val m = message.toByteArray(Charsets.UTF_8)
        // An empty pubkeyHex leaves pub empty, so the key comparisons below cannot match it.
        val pub = if (addr.pubkeyHex.isEmpty()) ByteArray(0) else Hlp.hex(addr.pubkeyHex)
        // Cardano is handled before msg because it needs the CIP-8 result from the core
        // signMessage call, which carries the device's public key.
        if (chain == HwChain.ADA) {
            return try {
                val sm = s.signMessage(network.minutes.hardline.hw.core.HwChain.CARDANO, path, m)
                // The device must answer in CIP-8 format, with the same public key the descriptor
                // lists for this address.
                if (sm.format != MessageFormat.CIP8 || !sm.publicKey.contentEquals(pub)) {
                    throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "proof ada")
                }
                "!c" + (Cip8.proof(addr.address, m, sm.publicKey!!, sm.signature).b64())
            } catch (e: HwFailure) {
                // This rethrows the failure as is, so the generic Exception catch below does not
                // wrap it a second time.
                throw e
            } catch (e: HardwareWalletException.UnsupportedChain) {
                null  // the device cannot sign messages on this chain
            } catch (_: HardwareWalletException.BlindSigningRequired) {
                onBlindSigning(chain)
                null
            } catch (e: IllegalArgumentException) {
                // Malformed CIP-8 input counts as a bad signature rather than a device error.
                throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "proof ada")
            } catch (e: Exception) {
                throw HwFailure.from(e, chain, d.vendor)
            }
        }
        // If the message signer cannot be built, there is simply no proof instead of an error.
        val signer = try { msg(s) } catch (e: HwFailure) { return null }
        try {
            // Chains not named below, such as XRP, have no message proof here and get null.
            when (chain) {
                HwChain.BTC, HwChain.BCH, HwChain.LTC, HwChain.DOGE -> {
                    val env = chain.core
                    // A compact signature with one header byte, followed by 32 bytes of r and 32
                    // bytes of s.
                    val sig = signer.signUtxoMessage(env, path, m)
                    require(sig.size == 65)
                    // Bitcoin Cash signs under the Bitcoin prefix.
                    val name = when (chain) {
                        HwChain.BTC, HwChain.BCH -> "Bitcoin"
                        HwChain.LTC -> "Litecoin"
                        else -> "Dogecoin"
                    }
                    // Double SHA-256 over the length-prefixed prefix and message. For example,
                    // "Bitcoin Signed Message:\n" is 24 bytes, so it is preceded by the single
                    // byte 24.
                    val digest = sha256(
                        sha256(varstr("$name Signed Message:\n".toByteArray(Charsets.US_ASCII)) + varstr(m)),
                    )
                    val r = BigInteger(1, sig.copyOfRange(1, 33))
                    val sv = BigInteger(1, sig.copyOfRange(33, 65))
                    // Header bytes 27 to 34 map to recovery ids 0 to 3. For example, the
                    // compressed-key header 31 gives (31 - 27) and 3 = 0.
                    val rec = ((sig[0].toInt() and 0xFF) - 27) and 3
                    val x = Secp.recoverCompressed(digest, r, sv, rec)
                    // The recovered compressed key must equal the descriptor's public key.
                    if (x == null || !x.contentEquals(pub)) {
                        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "proof ${chain.key}")
                    }
                    return "!m" + sig.b64()
                }
                HwChain.TRX -> {
                    val sig = signer.signTronMessage(path, m)
                    require(sig.size == 65)
                    // Keccak-256 over 0x19, the prefix with the decimal byte length, and then the
                    // message. For example, "hello" is hashed as "TRON Signed Message:\n5hello".
                    val digest = Keccak.k256(
                        byteArrayOf(0x19) +
                            "TRON Signed Message:\n${message.toByteArray().size}".toByteArray() + m,
                    )
                    // Tron puts v last, and both 27/28 and 0/1 are accepted.
                    val v = sig[64].toInt() and 0xFF
                    val rec = if (v >= 27) v - 27 else v
                    val x = Secp.recover(
                        digest, BigInteger(1, sig.copyOfRange(0, 32)),
                        BigInteger(1, sig.copyOfRange(32, 64)), rec,
                    )
                    val want = Trx.decodeAddress(addr.address)
                    // The recovered bytes, prefixed with 0x41, must equal the decoded Tron
                    // address.
                    if (x == null || !(byteArrayOf(0x41) + x).contentEquals(want)) {
                        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "proof trx")
                    }
                    return "!t" + sig.b64()
                }
                HwChain.SOL -> {
                    val sig = signer.signSolanaOffchain(path, m)
                    // The envelope is rebuilt from the descriptor's key, so a signature over any
                    // other envelope or key fails to verify.
                    val env = solanaEnvelope(pub, m)
                    val ed = Ed25519Signer()
                    ed.init(false, Ed25519PublicKeyParameters(pub, 0))
                    ed.update(env, 0, env.size)
                    if (!ed.verifySignature(sig)) {
                        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "proof sol")
                    }
                    return "!o" + sig.b64()
                }
                else -> return null
            }
        } catch (e: HwFailure) {
            // HwFailure passes through unchanged; every other unexpected exception is mapped below
            // with the chain and vendor.
            throw e
        } catch (_: HardwareWalletException.BlindSigningRequired) {
            onBlindSigning(chain)
            return null
        } catch (_: HardwareWalletException.UnsupportedChain) {
            // the device cannot sign messages on this chain
            return null
        } catch (e: Exception) {
            throw HwFailure.from(e, chain, d.vendor)
        }
    }

    /**
     * The k1 auth reply for [p], signed with the device's EVM address; null when
     * there is no such address or signing fails.
     */
    fun signK1(s: HardwareSigner, d: HwDescriptor, cap: Long, p: RequestAuth.PendingK1): String? {
        // Every exception, HwFailure included, turns into null here.
        return try {
            val addr = d.addr(HwChain.EVM, cap) ?: return null
            val signer = msg(s)
            val (r, ss) = signer.signEvmMessage(
                HdPath.parse(addr.path), p.message.toByteArray(Charsets.UTF_8),
            )
            RequestAuth.finishK1(p, r, ss)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The Solana off-chain message envelope the device signs for [m] under [pub];
     * the format byte is 0 when [m] is printable ASCII, else 1, and 2 when [m] is over 1232 bytes.
     */
    fun solanaEnvelope(pub: ByteArray, m: ByteArray): ByteArray {
        // Ed25519 public keys are 32 bytes, and the message length must fit the two-byte length
        // field below.
        require(pub.size == 32) { "solana public key" }
        require(m.size <= 0xFFFF) { "message too long" }
        // The test is on unsigned byte values. An empty message counts as ASCII.
        val ascii = m.all { it.toInt() and 0xFF in 0x20..0x7E }
        // The layout is 0xFF, the 15-byte "solana offchain", version 0, a 32-byte zero domain,
        // format, signer count 1, the key, a little-endian length and then the message. That makes
        // 85 header bytes.
        var env = byteArrayOf(0xFF.toByte())
        env += "solana offchain".toByteArray(Charsets.US_ASCII)
        env += 0x00
        env += ByteArray(32)
        // Over 1232 bytes the format is 2 whatever the content.
        env += byteArrayOf((if (m.size > 1232) 0x02 else if (ascii) 0x00 else 0x01).toByte(), 1) + pub
        // Little-endian length. For example, 300 bytes gives 0x2C then 0x01.
        env += byteArrayOf((m.size and 0xFF).toByte(), (m.size shr 8).toByte())
        env += m
        return env
    }

    /**
     * Signs [p]'s message with the EVM address and returns r, s and v (27 or 28)
     * for the recovery id whose key matches [p]'s billing key.
     */
    fun billing(s: HardwareSigner, d: HwDescriptor, cap: Long, p: CreditLink.Pending): ByteArray {
        // The caller must make sure an EVM address exists; otherwise the !! throws
        // NullPointerException.
        val addr = d.addr(HwChain.EVM, cap)!!
        val (r, ss, v) = try {
            msg(s).signEvmMessage(HdPath.parse(addr.path), p.message.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw HwFailure.from(e, HwChain.EVM, d.vendor)
        }
        // The device's v comes first, then the other id. For example, v = 1 tries 1 and then 0.
        for (rec in listOf(v, 1 - v)) {
            val p64 = Secp.recover(CreditLink.personalDigest(p.message), r, ss, rec)
                ?.let { Hlp.toHex(it).lowercase(Locale.ROOT) }
            if (p64 == p.billing) {
                // The result is 65 bytes: r and s each padded to 32 bytes, then 27 plus the
                // matching recovery id.
                return r.u32() + ss.u32() + byteArrayOf((27 + rec).toByte())
            }
        }
        // Neither recovery id gives the billing key.
        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "billing")
    }

    /**
     * The EVM proof line: `~` followed by the proof from [CreditLink.evmProofOf],
     * trying both recovery ids.
     */
    fun evmProof(s: HardwareSigner, d: HwDescriptor, cap: Long, message: String): String {
        // Unlike signK1, a missing EVM address is an error here.
        val addr = d.addr(HwChain.EVM, cap)
            ?: throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "no EVM address")
        val (r, ss, v) = try {
            msg(s).signEvmMessage(HdPath.parse(addr.path), message.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw HwFailure.from(e, HwChain.EVM, d.vendor)
        }
        for (rec in listOf(v, 1 - v)) {
            // If evmProofOf throws for one recovery id, the loop moves on to the other.
            try {
                return "~" + CreditLink.evmProofOf(addr.address, message, r, ss, rec)
            } catch (_: Exception) {
                // try the other recovery id
            }
        }
        // Neither recovery id produced a proof.
        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "evm proof")
    }

    private fun BigInteger.u32(): ByteArray {
        // BigInteger.toByteArray is two's-complement big-endian, so a value with its top bit set
        // carries a leading zero byte.
        val b = toByteArray()
        // A 33-byte result has that sign byte dropped. Shorter values are left-padded with zeros
        // to exactly 32 bytes.
        val trimmed = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b
        return ByteArray(32 - trimmed.size) + trimmed
    }

    /** Length-prefixed bytes: one length byte below 253, else 0xFD and a two-byte little-endian length. */
    private fun varstr(b: ByteArray): ByteArray =
        (if (b.size < 253) byteArrayOf(b.size.toByte())
        else byteArrayOf(0xFD.toByte(), b.size.toByte(), (b.size ushr 8).toByte())) + b

    /**
     * A new digest instance is made for each call.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    /**
     * URL-safe alphabet with no padding. For example, a 65-byte signature becomes 87 characters.
     */
    private fun ByteArray.b64(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(this)

    /** [HwMessageSigner] over the core message API of [HardwareSigner]. */
    class CoreMessages(private val s: HardwareSigner) : HwMessageSigner {
        // Returns the raw signature; proof checks its size and contents.
        override fun signUtxoMessage(
            chain: network.minutes.hardline.hw.core.HwChain, path: HdPath, message: ByteArray,
        ) = s.signMessage(chain, path, message).signature

        // Returns r, s and a recovery id reduced to 0 or 1. For example, v = 28 gives 1, and v = 0
        // or 27 gives 0.
        override fun signEvmMessage(path: HdPath, message: ByteArray): Triple<BigInteger, BigInteger, Int> {
            val sig = s.signMessage(network.minutes.hardline.hw.core.HwChain.EVM, path, message).signature
            require(sig.size == 65) { "EIP-191 signature must be 65 bytes" }
            val v = sig[64].toInt() and 0xFF
            return Triple(
                BigInteger(1, sig.copyOfRange(0, 32)),
                BigInteger(1, sig.copyOfRange(32, 64)),
                (if (v >= 27) v - 27 else v) and 1,
            )
        }

        // Returns the raw 65-byte signature, with v last, as proof expects.
        override fun signTronMessage(path: HdPath, message: ByteArray) =
            s.signMessage(network.minutes.hardline.hw.core.HwChain.TRON, path, message).signature

        // The device signs the off-chain envelope; proof rebuilds that envelope to verify the
        // signature.
        override fun signSolanaOffchain(path: HdPath, message: ByteArray) =
            s.signMessage(network.minutes.hardline.hw.core.HwChain.SOLANA, path, message).signature
    }
}
