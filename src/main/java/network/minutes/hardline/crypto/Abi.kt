package network.minutes.hardline.crypto

import java.math.BigInteger

/**
 * Minimal head-only contract-ABI encoding: 32-byte big-endian words, addresses, padding and function selectors.
 */
object Abi {

  /** An unsigned word: 32 big-endian bytes, left-zero-padded. [v] must be non-negative. */
  fun word(v: BigInteger): ByteArray {
    require(v.signum() >= 0) { "only non-negative integers are ABI-encoded here" }
    // toByteArray gives minimal two's-complement bytes. For example, 255 becomes [0x00, 0xFF],
    // which is stripped to [0xFF] and then padded to 31 zero bytes followed by 0xFF.
    val be = v.toByteArray()
    // toByteArray may emit a leading 0x00 sign byte; strip exactly one to keep the value unsigned.
    val stripped = if (be.size > 1 && be[0] == 0.toByte()) be.copyOfRange(1, be.size) else be
    // A value of 2^256 - 1 is 33 bytes with its sign byte and 32 after stripping, so it is
    // accepted. A value of 2^256 stays 33 bytes and is rejected.
    require(stripped.size <= 32) { "value exceeds uint256" }
    return pad32(stripped)
  }

  /** A `uint256` from a [Long]. */
  fun word(v: Long): ByteArray = word(BigInteger.valueOf(v))

  /** An `address` (20 bytes) as a word: 12 zero bytes then the 20-byte address. */
  fun addr(a: ByteArray): ByteArray {
    require(a.size == 20) { "address must be exactly 20 bytes, got ${a.size}" }
    return ByteArray(12) + a
  }

  /** Left-zero-pad [b] to exactly 32 bytes (a right-aligned uint/address). */
  fun pad32(b: ByteArray): ByteArray {
    require(b.size <= 32) { "value wider than one 32-byte word" }
    return ByteArray(32 - b.size) + b
  }

  /**
   * Right-zero-pad [b] to the next 32-byte boundary. [padRight32] of an empty array is empty.
   */
  fun padRight32(b: ByteArray): ByteArray {
    // For example, a 33-byte input gives rem 1 and gets 31 zero bytes, for 64 in total.
    val rem = b.size % 32
    return if (rem == 0) b else b + ByteArray(32 - rem)
  }

  /** The EVM function selector: the first 4 bytes of keccak-256 of the canonical signature. */
  fun selector(signature: String): ByteArray {
    val full = Keccak.k256(signature.toByteArray(Charsets.US_ASCII))
    return full.copyOfRange(0, 4)
  }
}
