/*
 * Derives a child private key from a seed along the path 84'/coinType'/0'/0/index, takes its
 * compressed secp256k1 public key, hashes it with SHA-256 then RIPEMD-160, and encodes the 20-byte
 * result as a witness-version-0 bech32 address. The bitcoin and litecoin entry points only choose
 * the human-readable part and the coin type.
 */
package network.minutes.hardline.crypto

import java.security.MessageDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * Bitcoin addresses as BIP-84 native-segwit P2WPKH (`bc1q…`), derived on BIP-32
 * secp256k1.
 */
object Btc {

    fun bitcoin(seed: ByteArray, index: Long = 0L): String =
        address(seed, "bc", 0L, index)

    fun address(seed: ByteArray, hrp: String, coinType: Long, index: Long): String {
        val priv = Bip32.derivePath(
            seed,
            longArrayOf(
                H + 84, coinType or H, H + 0, 0, index,
            ),
        ).key
        return bech32(hrp, 0, hash160(Secp.pubCompressed(priv)))
    }

    /** Litecoin (coin type 2): a BIP-173 bech32 `ltc1q…` address over `hash160(pubkey)`, byte-identical to Bitcoin's BIP-84 scheme. */
    fun litecoin(seed: ByteArray, index: Long = 0L): String = address(seed, "ltc", 2, index)

    /**
     * Hardened-derivation flag (2^31); both `H + 84` and `coinType or H` set it, so 84 becomes
     * 0x80000054, while the last two path elements stay unhardened.
     */
    private const val H = 0x8000_0000L

    // BIP-173 bech32.
    private const val bech32Charset = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * For "bc" this gives [3, 3, 0, 2, 3]: the high bits of each character, a zero separator, then
     * the low 5 bits.
     */
    private fun hrpExpand(s: String): IntArray =
        s.map { it.code ushr 5 }.toIntArray() + intArrayOf(0) +
            s.map { it.code and 31 }.toIntArray()

    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(996825010, 642813549, 513874426, 1027748829, 705979059)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /**
     * Regroups bytes into 5-bit values, zero-padding the tail; a 20-byte hash is 160 bits, so it
     * yields exactly 32 values with no padding.
     */
    private fun convert(bytes: ByteArray): IntArray {
        val out = mutableListOf<Int>()
        var acc = 0
        var bits = 0
        for (b in bytes) {
            acc = (acc shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) { bits -= 5; out.add((acc ushr bits) and 31) }
        }
        if (bits > 0) out.add((acc shl (5 - bits)) and 31)
        return out.toIntArray()
    }

    private fun hash160(b: ByteArray): ByteArray {
        val s = MessageDigest.getInstance("SHA-256").digest(b)
        val r = RIPEMD160Digest()
        r.update(s, 0, s.size)
        return ByteArray(20).also { out -> r.doFinal(out, 0) }
    }

    private fun bech32(hrp: String, witnessVersion: Int, program: ByteArray): String {
        val data = intArrayOf(witnessVersion) + convert(program)
        // bech32 (BIP-173) checksum constant.
        val const = 1
        // The six zero values make the remainder the checksum; const 1 selects bech32 rather than
        // bech32m, as witness version 0 requires.
        val mod = polymod(hrpExpand(hrp) + data + IntArray(6)) xor const
        // Splits mod into six 5-bit values, most significant first, so i = 0 takes bits 25 to 29.
        val check = IntArray(6) { i -> (mod ushr (5 * (5 - i))) and 31 }
        val sb = StringBuilder(hrp).append('1')
        for (v in data + check) sb.append(bech32Charset[v])
        return sb.toString()
    }
}
