/*
 * Encodes non-negative integers below 2^128 as unsigned LEB128 bytes and decodes them with a
 * bounds-checked cursor. Writing emits seven bits per byte, low bits first, with the high bit set
 * while more follow; Reader.varint shifts each group back into place.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger

/**
 * Unsigned LEB128 varints, limited to values below 2^128.
 */
object Leb128 {

  fun write(v: BigInteger): ByteArray {
    require(v.signum() >= 0 && v < BigInteger.ONE.shiftLeft(128)) { "varint out of range" }
    val out = java.io.ByteArrayOutputStream()
    var n = v
    // Zero still writes one byte, 0x00, because the break follows the write.
    while (true) {
      // Example: 300 writes 0xAC (300 and 0x7f = 44, plus the continuation bit) then 0x02 (300 shr
      // 7 = 2).
      var b = n.toInt() and 0x7f
      n = n.shiftRight(7)
      if (n.signum() != 0) b = b or 0x80
      out.write(b)
      if (n.signum() == 0) break
    }
    return out.toByteArray()
  }

  fun write(v: Long) = write(BigInteger.valueOf(v))

  /** Cursor over a byte buffer. Every read bounds-checks, so a truncated
   *  buffer throws rather than reading past the end. */
  class Reader(private val buffer: ByteArray) {
    var pos = 0
      private set

    private fun need(n: Int) {
      require(n >= 0 && pos + n <= buffer.size) { "truncated" }
    }

    fun u8(): Int {
      need(1); return buffer[pos++].toInt() and 0xff
    }

    fun bytes(n: Int): ByteArray {
      need(n)
      val out = buffer.copyOfRange(pos, pos + n); pos += n; return out
    }

    fun varint(): BigInteger {
      var result = BigInteger.ZERO
      var shift = 0
      while (true) {
        val b = u8()
        result = result.or(BigInteger.valueOf((b and 0x7f).toLong()).shiftLeft(shift))
        if (b and 0x80 == 0) break
        shift += 7
        // Allows at most 19 bytes; the bits the last byte can set beyond 2^128 are rejected below.
        require(shift <= 126) { "varint too long" }
      }
      require(result < BigInteger.ONE.shiftLeft(128)) { "varint over 128 bits" }
      return result
    }

    fun varintLong(): Long {
      val v = varint()
      // A bit length of at most 63 keeps toLong non-negative and exact.
      require(v.bitLength() <= 63) { "value too large" }
      return v.toLong()
    }

    fun done(): Boolean = pos == buffer.size

    fun end(what: String) = require(done()) { "$what has ${buffer.size - pos} trailing bytes" }
  }
}
