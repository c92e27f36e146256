/*
 * Generates pseudo-random numbers with the xoshiro256** scheme over a four-word state built by
 * hashing a seed with SHA-256. Byte, string and 32-bit seeds all pass through seedState, so each
 * seed yields one fixed stream. Every helper draws from next(), which changes the shared state, so
 * the order of calls fixes the values returned.
 */
package network.minutes.hardline.hw.qr.ur

import java.security.MessageDigest

/**
 * Xoshiro256** PRNG seeded from the SHA-256 digest of a key.
 */
class Xoshiro256 private constructor(private val s: LongArray) {
  constructor(bytes: ByteArray) : this(seedState(bytes))
  constructor(seed: String) : this(seed.toByteArray())

  fun next(): Long {
    val result = s[1] * 5
    val rotated = result.rotl(7)
    val next64 = rotated * 9
    // Captured before s[1] is overwritten below.
    val t = s[1] shl 17
    s[2] = s[2] xor s[0]
    s[3] = s[3] xor s[1]
    s[1] = s[1] xor s[2]
    s[0] = s[0] xor s[3]
    s[2] = s[2] xor t
    s[3] = s[3].rotl(45)
    return next64
  }

  fun nextByte(): Byte = nextInt(0L, 255L).toByte()

  fun nextData(size: Int): ByteArray = ByteArray(size) { nextByte() }

  fun nextDouble(): Double {
    val next64 = next()
    // upper keeps the top 53 bits and lower the bottom 11; 2048 * upper + lower rebuilds the word
    // as unsigned before scaling.
    val upper = next64.ushr(11)
    val lower = next64 and 0x7FF
    // Divide by 2^64.
    return (2048.0 * upper + lower) / 1.8446744073709552E19
  }

  fun nextInt(low: Long, high: Long): Long {
    // The range is inclusive: nextInt(0, 255) gives range 256, and toByte turns 128..255 into
    // negative bytes.
    val range = high - low + 1
    return (nextDouble() * range).toLong() + low
  }

  companion object {
    fun fromUInt32(seed: Long): Xoshiro256 {
      return Xoshiro256(be32(seed))
    }

    /** Big-endian bytes of the low 32 bits of [seed]. */
    internal fun be32(seed: Long): ByteArray = byteArrayOf(
      (seed ushr 24).toByte(),
      (seed ushr 16).toByte(),
      (seed ushr 8).toByte(),
      seed.toByte(),
    )

    /** SHA-256 the input, then split the digest into four big-endian Long words. */
    private fun seedState(seed: ByteArray): LongArray {
      val digest = java.security.MessageDigest.getInstance("SHA-256").digest(seed)
      return LongArray(4) { i ->
        var acc = 0L
        for (j in 0 until 8) {
          // Masking with 0xFF stops sign extension from smearing into higher bytes.
          acc = (acc shl 8) or (digest[i * 8 + j].toLong() and 0xFF)
        }
        acc
      }
    }
  }
}

private fun Long.rotl(k: Int): Long = (this shl k) or (this ushr (64 - k))
