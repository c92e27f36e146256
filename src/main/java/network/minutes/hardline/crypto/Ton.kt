/*
 * Derives Ed25519 key pairs for TON and builds V4R2 wallet addresses from public keys, keeping no
 * mutable state. Keys come either from a seed through Ed25519Hd along a fixed or account-indexed
 * path, or from a word list through HMAC-SHA512 followed by PBKDF2. For an address, v4r2Address
 * calls v4r2StateInitHash. That method encodes the wallet data cell as a bit string and hashes it
 * with cellHashDepth, then hashes a StateInit cell that references the constant code hash and that
 * data cell. The result gets a tag byte and workchain byte in front, a CRC16 after, and is then
 * base64url encoded.
 */
package network.minutes.hardline.crypto

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

object Ton {

    data class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    // Single-account derivation path m/44'/607'/0'.
    private val SLIP_PATH = intArrayOf(44, 607, 0)

    fun keyPairFromSeed(seed: ByteArray): KeyPair {
        val priv = Ed25519Hd.derive(seed, SLIP_PATH)
        return KeyPair(priv, Ed25519Hd.publicKey(priv))
    }

    // --- Multi-account derivation (m/44'/607'/accountIndex') ---

    private const val V4R2_WALLET_ID = 698983191

    fun keyPairFromSeed(seed: ByteArray, accountIndex: Long): KeyPair {
        // The range check keeps toInt from wrapping, so the path element is always a non-negative
        // Int.
        require(accountIndex in 0..0x7FFFFFFF) { "account index" }
        val priv = Ed25519Hd.derive(seed, intArrayOf(44, 607, accountIndex.toInt()))
        return KeyPair(priv, Ed25519Hd.publicKey(priv))
    }

    data class CellRef(val hash: ByteArray, val depth: Int)

    // Cell-hash algorithm (TON repr hashing): descriptors + padded data +
    // child depths + child hashes, whose SHA256 is the cell hash used for
    // StateInit hashing (and therefore addresses).
    private fun cellHashDepth(bitString: String, refs: List<CellRef>): CellRef {
        var bits = bitString
        val length = bits.length
        /**
         * Worked case: the wallet data cell has 321 bits, so padBits is 1 and "1000000" is
         * appended, giving 328 bits, or 41 bytes.
         */
        val padBits = length % 8
        if (padBits != 0) bits += "1" + "0".repeat(7 - padBits)
        val data = ByteArray(bits.length / 8) {
            bits.substring(it * 8, it * 8 + 8).toInt(2).toByte()
        }
        val d1 = refs.size // full cell : refs + level(0) + not-exotic*8
        /**
         * For 321 bits this is 40 + 41 = 81; for the 5-bit StateInit it is 0 + 1 = 1.
         */
        val d2 = (length ushr 3) + ((length + 7) ushr 3)
        /**
         * The StateInit cell refers to code of depth 7 and a data cell of depth 0, so its depth is
         * 8.
         */
        val depth = if (refs.isEmpty()) 0 else refs.maxOf { it.depth } + 1
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update(d1.toByte())
        sha.update(d2.toByte())
        sha.update(data)
        for (r in refs) {
            // Each child depth goes in as two big-endian bytes, and all depths come before all
            // hashes.
            sha.update((r.depth ushr 8).toByte())
            sha.update((r.depth and 0xFF).toByte())
        }
        for (r in refs) sha.update(r.hash)
        return CellRef(sha.digest(), depth)
    }

    private fun crc16Xmodem(bytes: ByteArray): ByteArray {
        var crc = 0
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                // Bits are processed most significant first with polynomial 0x1021 and a start
                // value of 0; the mask keeps crc at 16 bits.
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return byteArrayOf((crc ushr 8).toByte(), (crc and 0xFF).toByte())
    }

    /**
     * Input must have even length and contain only hex digits, otherwise digitToInt throws.
     */
    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { (hex[it * 2].digitToInt(16) shl 4 or hex[it * 2 + 1].digitToInt(16)).toByte() }

    private val V4R2_CODE_HASH = hexToBytes("feb5ff6820e2ff0d9483e7e0d62c817d846789fb4ae580c878866d959dabd5c0")
    private const val V4R2_CODE_DEPTH = 7

    private fun v4r2StateInitHash(publicKey: ByteArray, workchain: Int): ByteArray {
        require(publicKey.size == 32) { "public key must be 32 bytes" }
        // The mask makes the sum unsigned 32 bits, so workchain -1 gives V4R2_WALLET_ID - 1
        // written as 32 bits.
        val walletId = (V4R2_WALLET_ID + workchain).toLong() and 0xFFFFFFFFL
        // Data: seqno = 0 (32 bits), walletId (32 bits), pubkey (256 bits),
        // plugins dict empty (0). No refs.
        val bits = StringBuilder()
        repeat(32) { bits.append('0') }
        bits.append(toBinary(walletId, 32))
        for (b in publicKey) bits.append(toBinary((b.toInt() and 0xFF).toLong(), 8))
        bits.append('0')
        val dataCell = cellHashDepth(bits.toString(), emptyList())

        // StateInit bits 00110: no split depth, no special, code and data present, no library.
        val stateInit = cellHashDepth("00110", listOf(CellRef(V4R2_CODE_HASH, V4R2_CODE_DEPTH), dataCell))
        return stateInit.hash
    }

    private fun toBinary(value: Long, width: Int): String {
        val sb = StringBuilder(width)
        // Only the low width bits are written, most significant first; higher bits are dropped.
        for (i in width - 1 downTo 0) sb.append(if ((value ushr i) and 1L == 1L) '1' else '0')
        return sb.toString()
    }

    fun keyPairFromTonMnemonic(words: List<String>, password: String = ""): KeyPair {
        // Each word is lowercased and trimmed, then the words are joined by single spaces, so case
        // and stray whitespace do not change the key.
        val mnemonic = words.joinToString(" ") { it.lowercase().trim() }
        // The mnemonic is the HMAC key and the password is the message.
        val entropy = hmac512(mnemonic.toByteArray(Charsets.UTF_8), password.toByteArray(Charsets.UTF_8))
        val seed = "TON default seed".toByteArray(Charsets.UTF_8)
        // PBKDF2 makes 64 bytes, and only the first 32 become the private key.
        val keyBytes = pbkdf2Sha512(entropy, seed, 100_000, 64).copyOfRange(0, 32)
        return KeyPair(keyBytes, Ed25519Hd.publicKey(keyBytes))
    }

    private fun hmac512(keyBytes: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA512"))
        return mac.doFinal(message)
    }

    private fun pbkdf2Sha512(password: ByteArray, salt: ByteArray, iterations: Int, byteLen: Int): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA512Digest())
        gen.init(password, salt, iterations)
        val params = gen.generateDerivedParameters(byteLen * 8) as KeyParameter
        return params.key
    }

    // TON V4R2 wallet user-friendly address:
    // base64url( flags(1) + workchain(1) + SHA256(StateInit) + crc16 ).
    fun v4r2Address(
        publicKey32: ByteArray,
        workchain: Int = 0,
        bounceable: Boolean = true,
        testOnly: Boolean = false,
    ): String {
        val hash = v4r2StateInitHash(publicKey32, workchain)
        var tag = if (bounceable) 0x11 else 0x51
        if (testOnly) tag = tag or 0x80
        // The mask turns workchain -1 into byte 0xFF, so raw is 34 bytes before the checksum.
        var raw = byteArrayOf(tag.toByte(), (workchain and 0xFF).toByte()) + hash
        // After the 2-byte CRC, raw is 36 bytes, which base64 encodes to exactly 48 characters
        // with no padding.
        raw += crc16Xmodem(raw)
        val enc = Base64.getUrlEncoder()
        return enc.encodeToString(raw)
    }
}
