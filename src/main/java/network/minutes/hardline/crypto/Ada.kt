package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Pure JVM Cardano key handling: Icarus master key, BIP32-Ed25519
 * child derivation, extended-key signing, base addresses and minimal
 * transaction CBOR.
 *
 * Algorithm:
 *   1. Icarus master key: PBKDF2-HMAC-SHA512(passphrase, salt = entropy, 4096)
 *      → 96 bytes (kL32 | kR32 | cc32), then tweaking (clear low 3 bits
 *      of kL[0], clear the top 3 bits and set bit 6 of kL[31]).
 *   2. BIP32-Ed25519 child derivation, each step:
 *          hard: Z  = HMAC-SHA512(cc, 0x00 | kL | kR | le32(index))
 *                cc' = HMAC-SHA512(cc, 0x01 | kL | kR | le32(index))[32..64]
 *          soft: same with 0x02 / 0x03 and the 32-byte public key
 *                instead of kL | kR
 *          kL' = kL + 8·Zl[0..28],  kR' = kR + Zr[32..64]
 *   3. Public key: (kL mod L) × base point.
 *   4. Addresses: base address, BLAKE2b-224 key hashes, bech32.
 *
 * Mnemonic → entropy uses a caller-supplied BIP-39 wordlist.
 */
object Ada {
    const val TESTNET = 0
    const val MAINNET = 1
    private const val HARD = 0x80000000L

    /** BIP32-Ed25519 extended signing key: kL (32) | kR (32) | cc (32). */
    class XPrv(val kL: ByteArray, val kR: ByteArray, val cc: ByteArray)

    /** Icarus master node from raw entropy. */
    fun icarusMaster(entropy: ByteArray, passphrase: String = ""): XPrv {
        val pbkdf = PKCS5S2ParametersGenerator(SHA512Digest())
        /**
         * passphrase.toByteArray() encodes as UTF-8.
         */
        pbkdf.init(passphrase.toByteArray(), entropy, 4096)
        // (768 bits = 96 bytes: kL32 | kR32 | cc32) → the KeyParameter.
        val bytes = (pbkdf.generateDerivedParameters(768) as KeyParameter).key
        bytes[0] = (bytes[0].toInt() and 0xF8).toByte()
        bytes[31] = ((bytes[31].toInt() and 0x1F) or 0x40).toByte()
        return XPrv(bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64), bytes.copyOfRange(64, 96))
    }

    fun derive(root: XPrv, path: LongArray): XPrv = path.fold(root, ::child)

    private fun child(prv: XPrv, index: Long): XPrv {
        val jIdx = le32(index)
        // Indices at or above 2^31 are hardened and feed the private halves kL | kR under tags 0
        // and 1. Soft indices feed the 32-byte public key instead, under tags 2 and 3.
        val (z, ccFull) = if (index >= HARD) {
            hmac(prv.cc, byteArrayOf(0) + prv.kL + prv.kR + jIdx) to
                hmac(prv.cc, byteArrayOf(1) + prv.kL + prv.kR + jIdx)
        } else {
            val pub = publicKeyRaw(prv.kL)
            hmac(prv.cc, byteArrayOf(2) + pub + jIdx) to
                hmac(prv.cc, byteArrayOf(3) + pub + jIdx)
        }
        // Only the first 28 bytes of Zl are used, times 8, so kL' stays a multiple of 8 like the
        // master kL. toLE keeps the low 32 bytes, so both sums wrap mod 2^256.
        val zl8 = fromLE(z.copyOfRange(0, 28)).multiply(BigInteger.valueOf(8))
        val zr = fromLE(z.copyOfRange(32, 64))
        return XPrv(
            toLE(fromLE(prv.kL).add(zl8), 32),
            toLE(fromLE(prv.kR).add(zr), 32),
            ccFull.copyOfRange(32, 64),
        )
    }

    /** Base address for the payment and stake keys of [accountIndex]. */
    fun address(
        entropy: ByteArray,
        accountIndex: Long = 0,
        keyIndex: Long = 0,
        networkId: Int = MAINNET,
        passphrase: String = "",
    ): String =
        baseAddress(
            publicKey(paymentKey(entropy, accountIndex, keyIndex, passphrase)),
            publicKey(stakeKey(entropy, accountIndex, passphrase)),
            networkId,
        )

    /** `m/1852'/1815'/account'/0/keyIndex`. */
    fun paymentKey(entropy: ByteArray, accountIndex: Long = 0, keyIndex: Long = 0, passphrase: String = ""): XPrv =
        derive(icarusMaster(entropy, passphrase),
            longArrayOf(1852L or HARD, 1815L or HARD, accountIndex or HARD, 0L, keyIndex))

    /** `m/1852'/1815'/account'/2/0`. */
    fun stakeKey(entropy: ByteArray, accountIndex: Long = 0, passphrase: String = ""): XPrv =
        derive(icarusMaster(entropy, passphrase),
            longArrayOf(1852L or HARD, 1815L or HARD, accountIndex or HARD, 2L, 0L))

    /** 32-byte Ed25519 public key for [x] ((kL mod L) × base point). */
    fun publicKey(x: XPrv): ByteArray = publicKeyRaw(x.kL)

    private fun publicKeyRaw(scalar: ByteArray): ByteArray {
        // L is the base point's order, so reducing first gives the same point as multiplying by kL
        // itself.
        val s = fromLE(scalar).mod(Ed.L)
        return Ed.encode(Ed.scalarMultBase(s))
    }

    /**
     * Deterministic signing with an extended private key ([x] =
     * kL | kR | cc as [icarusMaster]/[child] produce).
     * The scalar is NOT RFC 8032's clamped-seed expansion: it's kL
     * taken directly reduced mod L, and the nonce prefix is kR.
     */
    fun sign(x: XPrv, message: ByteArray): ByteArray {
        val a = fromLE(x.kL).mod(Ed.L)
        val publicKey = publicKeyRaw(x.kL)
        // Nonce r = SHA-512(kR | message) mod L, so the same key and message always give the same
        // signature.
        val rs = sha512Mod(x.kR + message)
        val rb = Ed.encode(Ed.scalarMultBase(rs))
        val k = sha512Mod(rb + publicKey + message)
        // S = r + k·a mod L. Because the public key is a × base point, this passes the ordinary
        // Ed25519 check that assembleWithWitness runs through Ed25519Signer.
        val s = rs.add(k.multiply(a)).mod(Ed.L)
        // The signature is 64 bytes: encoded R (32) followed by S little-endian (32).
        return rb + toLE(s, 32)
    }

    /** SHA-512 of [data] read little-endian, reduced mod L. */
    private fun sha512Mod(data: ByteArray): BigInteger =
        fromLE(MessageDigest.getInstance("SHA-512").digest(data)).mod(Ed.L)

    /** Base address: header byte (`0x00` testnet / `0x01` mainnet) +
     *  BLAKE2b-224(payment pub) + BLAKE2b-224(stake pub). */
    fun baseAddress(paymentPub: ByteArray, stakePub: ByteArray, networkId: Int = MAINNET): String {
        val payloadKeyhash = blake2b(paymentPub, 224)
        val stakeKeyhash = blake2b(stakePub, 224)
        // Upper nibble 0 selects the base address with key hashes for both parts, and only the low
        // 4 bits of [networkId] are kept. Header + 28 + 28 = 57 bytes.
        val header = byteArrayOf(((0 shl 4) or (networkId and 0xF)).toByte())
        val bytes = header + payloadKeyhash + stakeKeyhash
        // Every network id other than MAINNET gets the test prefix.
        val hrp = if (networkId == MAINNET) "addr" else "addr_test"
        return bech32(hrp, bytes)
    }

    class Utxo(val txHash: ByteArray, val index: Long)
    class Out(val address: ByteArray, val coin: Long)

    /**
     * Assemble a signed transaction around a given vkey witness:
     * `[body, {0:[[vkey,sig]]}, true, null]`. Checks that the witness
     * belongs to this wallet ([expectedKeyHash] = blake2b-224(vkey))
     * and verifies the signature over blake2b-256(body) before
     * accepting.
     */
    fun assembleWithWitness(body: ByteArray, vkey: ByteArray, sig: ByteArray, expectedKeyHash: ByteArray): ByteArray {
        require(vkey.size == 32 && sig.size == 64) { "bad witness" }
        /**
         * Both checks run before any CBOR is built, so a rejected witness produces no output.
         */
        require(blake2b(vkey, 224).contentEquals(expectedKeyHash)) { "witness key is not this wallet's" }
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(vkey, 0))
        val bodyHash = txBodyHash(body)
        verifier.update(bodyHash, 0, bodyHash.size)
        require(verifier.verifySignature(sig)) { "witness signature does not verify" }
        val wits = Cbor().apply {
            mapHeader(1); uint(0); arrayHeader(1)
            arrayHeader(2); bytes(vkey); bytes(sig)
        }.out()
        return Cbor().apply {
            arrayHeader(4)
            // The body is inserted as-is so the signed hash still matches the transmitted bytes.
            raw(body)
            raw(wits)
            bool(true)
            nullValue()
        }.out()
    }

    /**
     * Build + sign a transfer of [inputs] to [outputs] with [paymentKey].
     * Returns the signed transaction CBOR.
     */
    fun buildTransfer(
        paymentKey: XPrv,
        inputs: List<Utxo>,
        outputs: List<Out>,
        fee: Long,
        ttl: Long,
    ): ByteArray {
        val body = txBody(inputs, outputs, fee, ttl)
        val signature = sign(paymentKey, txBodyHash(body))
        val publicKey = publicKey(paymentKey)
        val witnesses = Cbor().apply {
            mapHeader(1)
            uint(0)
            arrayHeader(1)
            arrayHeader(2)
            bytes(publicKey)
            bytes(signature)
        }.out()
        return Cbor().apply {
            arrayHeader(4)
            raw(body)
            raw(witnesses)
            bool(true)
            nullValue()
        }.out()
    }

    /**
     * The body hash, and so the signature, cover exactly these bytes. Keys must stay in this
     * order, and the map count must match the four pairs written.
     */
    fun txBody(inputs: List<Utxo>, outputs: List<Out>, fee: Long, ttl: Long): ByteArray = Cbor().apply {
        mapHeader(4)
        uint(0); arrayHeader(inputs.size.toLong())
        inputs.forEach { arrayHeader(2); bytes(it.txHash); uint(it.index) }
        uint(1); arrayHeader(outputs.size.toLong())
        outputs.forEach { arrayHeader(2); bytes(it.address); uint(it.coin) }
        uint(2); uint(fee)
        uint(3); uint(ttl)
    }.out()

    /** BLAKE2b-256 TxId of a serialized body. */
    fun txBodyHash(body: ByteArray): ByteArray = blake2b(body, 256)

    /** Decode a bech32 Cardano address to its raw bytes (the 6-char
     *  checksum is verified against the human-readable part, then dropped). */
    fun decodeAddress(addr: String): ByteArray {
        val lower = addr.lowercase()
        // Bech32 forbids mixed case; all-upper input is accepted and then checked in lower case.
        require(addr == lower || addr == addr.uppercase()) { "mixed-case bech32 address" }
        // The separator is the last '1', since '1' is not in the data alphabet. With no '1', the
        // hrp is empty and the whole string is treated as data.
        val hrp = lower.substringBeforeLast('1', "")
        val data5 = lower.substringAfterLast('1', lower)
        require(data5.length >= 6) { "bech32 address too short" }
        val all = data5.map { BECH32.indexOf(it) }.toIntArray()
        require(all.all { it >= 0 }) { "invalid bech32 character" }
        require(polymod(hrpExpand(hrp) + all) == 1) { "bech32 checksum mismatch" }
        // Drops the six checksum values; leftover bits under 8 are padding and are discarded. A
        // 92-value base-address payload yields 460 bits, that is 57 bytes plus 4 spare bits.
        val values = all.copyOfRange(0, all.size - 6)
        var acc = 0; var bits = 0
        val out = ArrayList<Byte>()
        for (v in values) {
            acc = (acc shl 5) or v; bits += 5
            while (bits >= 8) { bits -= 8; out.add(((acc shr bits) and 0xFF).toByte()) }
        }
        return out.toByteArray()
    }

    class Cbor {
        private val buf = ArrayList<Byte>(256)
        private fun header(major: Int, v: Long) {
            val m = major shl 5
            when {
                // Arguments under 24 sit in the initial byte; larger ones take 1, 2, 4 or 8
                // big-endian bytes. For example, uint(500) → 0x19 0x01 0xF4.
                v < 24 -> buf.add((m or v.toInt()).toByte())
                v < 0x100 -> { buf.add((m or 24).toByte()); putBE(v, 1) }
                v < 0x10000 -> { buf.add((m or 25).toByte()); putBE(v, 2) }
                v < 0x1_0000_0000 -> { buf.add((m or 26).toByte()); putBE(v, 4) }
                else -> { buf.add((m or 27).toByte()); putBE(v, 8) }
            }
        }
        private fun putBE(v: Long, n: Int) { for (i in n - 1 downTo 0) buf.add(((v ushr (i * 8)) and 0xFF).toByte()) }
        fun uint(v: Long) = header(0, v)
        fun bytes(b: ByteArray) { header(2, b.size.toLong()); raw(b) }
        fun mapHeader(n: Long) = header(5, n)
        fun arrayHeader(n: Long) = header(4, n)
        fun bool(v: Boolean) { buf.add((if (v) 0xF5 else 0xF4).toByte()) }
        /** CBOR simple value `7[22]` (null/nil) — the aux-data slot
         *  of a Shelley-era transaction. */
        fun nullValue() { buf.add(0xF6.toByte()) }
        fun raw(b: ByteArray) { for (x in b) buf.add(x) }
        fun out(): ByteArray = buf.toByteArray()
    }

    private fun bech32(hrp: String, data: ByteArray): String {
        val values = convert8to5(data)
        // Six zero slots reserve room for the checksum. The xor 1 makes a valid string's polymod
        // equal 1, which decodeAddress checks.
        val chk = polymod(hrpExpand(hrp) + values + IntArray(6)) xor 1
        // Splits the 30-bit checksum into six 5-bit values, most significant first.
        val checksum = IntArray(6) { (chk ushr (5 * (5 - it))) and 31 }
        val sb = StringBuilder(hrp).append('1')
        for (v in values + checksum) sb.append(BECH32[v])
        return sb.toString()
    }

    private fun convert8to5(data: ByteArray): IntArray {
        var acc = 0; var bits = 0
        val out = ArrayList<Int>()
        for (b in data) {
            acc = (acc shl 8) or (b.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; out.add((acc shr bits) and 31) }
        }
        // Pads the final group with zeros. For example, 57 bytes = 456 bits give 91 full groups
        // and one padded group, 92 in all.
        if (bits > 0) out.add((acc shl (5 - bits)) and 31)
        return out.toIntArray()
    }

    private fun hrpExpand(hrp: String) =
        IntArray(hrp.length) { hrp[it].code ushr 5 } + intArrayOf(0) + IntArray(hrp.length) { hrp[it].code and 31 }

    private fun polymod(values: IntArray): Int {
        var chk = 1
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0..4) if (((top ushr i) and 1) == 1) chk = chk xor gen[i]
        }
        return chk
    }

    private const val BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    private fun blake2b(data: ByteArray, bits: Int): ByteArray {
        val d = Blake2bDigest(bits)
        d.update(data, 0, data.size)
        val out = ByteArray(d.digestSize)
        d.doFinal(out, 0)
        return out
    }

    /**
     * Indices are written as 4 little-endian bytes, and bits above 31 are lost. For example, 1852'
     * = 0x8000073C → 3C 07 00 80.
     */
    private fun le32(i: Long): ByteArray = byteArrayOf(
        (i and 0xFF).toByte(), ((i shr 8) and 0xFF).toByte(),
        ((i shr 16) and 0xFF).toByte(), ((i shr 24) and 0xFF).toByte(),
    )

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    private fun fromLE(le: ByteArray): BigInteger = BigInteger(1, le.reversedArray())

    private fun toLE(x: BigInteger, size: Int): ByteArray {
        val be = x.toByteArray()
        // Copies the low [size] bytes in reverse order. A sign byte or any higher bytes of [x] are
        // dropped, so the result is x mod 256^size.
        return ByteArray(size) { i -> val j = be.size - 1 - i; if (j >= 0) be[j] else 0 }
    }

    /**
     * BIP-39 mnemonic → entropy, with checksum verification.
     * Requires a caller-supplied BIP-39 word list.
     */
    fun entropyFromMnemonic(mnemonic: String, words: List<String>): ByteArray {
        val list = mnemonic.trim().lowercase().split(Regex("\\s+"))
        // If [words] contains duplicate words, the last index wins.
        val idx = words.withIndex().associate { it.value to it.index }
        val bits = list.joinToString("") { Integer.toBinaryString(idx[it] ?: error("word not in list: $it")).padStart(11, '0') }
        // Entropy length in bits is words × 32/3, and the rest of the bit string is checksum. For
        // example, 12 words give 132 bits = 128 + 4, and 24 words give 264 = 256 + 8.
        val cs = list.size * 352 / 33
        val entBits = bits.substring(0, cs)
        val ent = ByteArray(cs / 8) { i -> entBits.substring(i * 8, i * 8 + 8).toInt(2).toByte() }
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(ent)
        // Each trailing bit must equal the matching leading bit of SHA-256(entropy), read most
        // significant bit first.
        for (i in 0 until (bits.length - cs)) {
            val b = (hash[i / 8].toInt() shr (7 - (i % 8))) and 1
            require(bits[cs + i] - '0' == b) { "BIP-39 checksum mismatch" }
        }
        return ent
    }

    /**
     * Minimal affine Ed25519 arithmetic on the twisted Edwards curve
     * -x^2+y^2=1+d*x^2*y^2.
     */
    object Ed {
        val P: BigInteger = BigInteger.valueOf(2L).pow(255) - BigInteger.valueOf(19)
        val L: BigInteger = BigInteger.valueOf(2L).pow(252) + BigInteger("27742317777372353535851937790883648493")
        /**
         * d = -121665/121666 mod P.
         */
        private val D = (BigInteger.valueOf(-121665L) * BigInteger.valueOf(121666L).modInverse(P)).mod(P)
        private val BX = BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202")
        private val BY = BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960")

        class Pt(val x: BigInteger, val y: BigInteger)
        private val IDENTITY = Pt(BigInteger.ZERO, BigInteger.ONE)

        private fun add(a: Pt, b: Pt): Pt {
            val axbx = a.x * b.x % P
            val ayby = a.y * b.y % P
            val axby = a.x * b.y % P
            val aybx = a.y * b.x % P
            val dd = D * axbx % P * ayby % P
            val x3 = ((axby + aybx) * (BigInteger.ONE + dd).modInverse(P)) % P
            // 1 - dd may be negative, so it is reduced before inversion; the other factors are
            // products of non-negative residues. This one formula also handles doubling, which
            // scalarMultBase relies on.
            val y3 = ((ayby + axbx) * (BigInteger.ONE - dd).mod(P).modInverse(P)) % P
            return Pt(x3, y3)
        }

        fun encode(pt: Pt): ByteArray {
            val out = ByteArray(32)
            val ybe = pt.y.mod(P).toByteArray()
            for (i in 0..31) {
                val k = ybe.size - 1 - i
                if (k >= 0) out[i] = ybe[k]
            }
            // y < P < 2^255 leaves bit 255 free, and that bit carries the low bit of x.
            if (pt.x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        fun scalarMultBase(k: BigInteger): Pt {
            var pt = IDENTITY
            for (i in k.bitLength() - 1 downTo 0) {
                pt = add(pt, pt)
                if (k.testBit(i)) pt = add(pt, BASE)
            }
            return pt
        }

        private val BASE = Pt(BX, BY)
    }
}
