package network.minutes.hardline.crypto

import java.math.BigInteger
import org.bouncycastle.crypto.digests.Blake2bDigest

/**
 * Tezos: ed25519 keys on m/44'/1729'/index'/0', tz addresses, and the forged operation group of a
 * transfer (with a reveal before the first spend) in the binary form the node injects.
 */
object Xtz {

    // Base58check prefixes of tz1, tz2, tz3 and tz4 addresses; the index is the forged tag.
    private val TZ = listOf(byteArrayOf(6, 161.toByte(), 159.toByte()), byteArrayOf(6, 161.toByte(), 161.toByte()),
        byteArrayOf(6, 161.toByte(), 164.toByte()), byteArrayOf(6, 161.toByte(), 166.toByte()))
    private val OP_HASH = byteArrayOf(5, 116)

    fun privateKey(seed: ByteArray, index: Long): ByteArray = Ed25519Hd.derive(seed, intArrayOf(44, 1729, index.toInt(), 0))

    fun addressOfPub(pub32: ByteArray): String = Base58.checkEncode(TZ[0] + blake2b(pub32, 160))

    /** The forged implicit account: tag (0 tz1, 1 tz2, 2 tz3, 3 tz4) then the 20-byte key hash; null if [addr] isn't one. */
    fun addr21(addr: String): ByteArray? = try {
        val d = Base58.checkDecode(addr.trim())
        val tag = TZ.indexOfFirst { d.size == 23 && d.copyOf(3).contentEquals(it) }
        if (tag < 0) null else byteArrayOf(tag.toByte()) + d.copyOfRange(3, 23)
    } catch (_: Exception) { null }

    /**
     * branch, then the reveal of [pub32] (fee, gas, storage; at [counter]) when given, then the
     * transaction of [amount] mutez to [dest21] at the next counter.
     */
    fun forgeGroup(
        pub32: ByteArray, branch: ByteArray, reveal: Triple<Long, Long, Long>?, counter: BigInteger,
        fee: Long, gas: Long, storage: Long, amount: Long, dest21: ByteArray,
    ): ByteArray {
        require(branch.size == 32 && dest21.size == 21) { "branch / destination" }
        val source = byteArrayOf(0) + blake2b(pub32, 160)
        val rev = reveal?.let { (f, g, s) ->
            byteArrayOf(0x6b) + source + n(f) + Leb128.write(counter) + n(g) + n(s) + byteArrayOf(0) + pub32 + byteArrayOf(0)
        } ?: ByteArray(0)
        val txCounter = if (reveal != null) counter + BigInteger.ONE else counter
        return branch + rev + byteArrayOf(0x6c) + source + n(fee) + Leb128.write(txCounter) + n(gas) + n(storage) + n(amount) +
            byteArrayOf(0) + dest21 + byteArrayOf(0)
    }

    fun opHashBytes(raw: ByteArray): ByteArray = blake2b(raw, 256)

    fun opHash(raw: ByteArray): String = Base58.checkEncode(OP_HASH + opHashBytes(raw))

    /**
     * The form the line rebuilds the operation from (the branch from [level]): flags (bit 0: a
     * reveal follows) || key || level || [reveal fee, gas, storage] || counter || fee || gas ||
     * storage || amount (LEB128 each) || destination (21) || signature (64).
     */
    fun compact(
        pub32: ByteArray, level: Long, reveal: Triple<Long, Long, Long>?, counter: BigInteger,
        fee: Long, gas: Long, storage: Long, amount: Long, dest21: ByteArray, sig64: ByteArray,
    ): ByteArray = byteArrayOf(if (reveal != null) 1 else 0) + pub32 + n(level) +
        (reveal?.let { n(it.first) + n(it.second) + n(it.third) } ?: ByteArray(0)) +
        Leb128.write(counter) + n(fee) + n(gas) + n(storage) + n(amount) + dest21 + sig64

    private fun n(v: Long) = Leb128.write(v)

    private fun blake2b(data: ByteArray, bits: Int): ByteArray {
        val d = Blake2bDigest(bits)
        d.update(data, 0, data.size)
        return ByteArray(bits / 8).also { d.doFinal(it, 0) }
    }
}
