package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * NEAR signing: key derivation over [Ed25519Hd], implicit account ids, and the
 * borsh transfer transaction.
 *
 * Transaction borsh:
 *   signerId  : u32LE len ‖ utf8
 *   keyType   : u8 = 0 (ed25519)
 *   publicKey : 32 bytes
 *   nonce     : u64 LE
 *   receiverId: u32LE len ‖ utf8
 *   blockHash : 32 bytes
 *   actions   : u32LE 1 ‖ kind=3 (Transfer) ‖ deposit u128 LE (16 bytes)
 */
object Near {

  // Derivation path 44/397/0, handed to [Ed25519Hd.derive].
  private val PATH = intArrayOf(44, 397, 0)
  private const val PREFIX = "ed25519:"

  /** 32-byte raw ed25519 seed, account index 0. */
  fun privateKey(seed: ByteArray): ByteArray = Ed25519Hd.derive(seed, PATH)

  /** Key for a specific account index (0 until 2^31). */
  fun privateKey(seed: ByteArray, index: Long): ByteArray {
    // Keeps the index within a non-negative Int, so toInt below cannot wrap.
    require(index in 0L..0x7FFFFFFFL) { "account index" }
    val l = intArrayOf(44, 397, index.toInt())
    return Ed25519Hd.derive(seed, l)
  }

  fun publicKey(seed: ByteArray): ByteArray =
    Ed25519Hd.publicKey(privateKey(seed))

  /** `ed25519:<base58(pubkey)>`. */
  fun publicKeyString(seed: ByteArray): String =
    PREFIX + Base58.encode(publicKey(seed))

  /** The implicit account id = lowercase hex of the 32-byte public key. */
  fun implicitAccountId(seed: ByteArray): String = hex(publicKey(seed))

  fun hexOf(b: ByteArray): String = hex(b)

  // ── sign ───────────────────────────────────────────────────────────────

  private val ACCOUNT_ID = Regex(
    "^(([a-z\\d]+[-_])*[a-z\\d]+\\.)*([a-z\\d]+[-_])*[a-z\\d]+\$",
  )

  /** 2..64 chars matching the account id pattern above. */
  fun validAccountId(id: String): Boolean =
    id.length in 2..64 && ACCOUNT_ID.matches(id)

  /** Classifies a receiver: 0 = 64-lower-hex implicit account, 2 = 0x + 40-hex
   *  address, 1 = named account, -1 = not a NEAR account id. */
  fun receiverKind(id: String): Int = when {
    // Order matters. Both the 64-hex and the 0x forms also match validAccountId, so they must be
    // tested first to get kinds 0 and 2.
    Pattern.compile("^[0-9a-f]{64}$").matcher(id).matches() -> 0
    Pattern.compile("^0x[0-9a-f]{40}$").matcher(id).matches() -> 2
    validAccountId(id) -> 1
    else -> -1
  }

  /** Receiver as a tag byte followed by its payload: 0 ‖ raw key bytes
   *  (implicit), 1 ‖ length ‖ ascii (named), 2 ‖ raw address bytes (0x form). */
  fun encodeReceiver(id: String): ByteArray = when (receiverKind(id)) {
    // Yields 32 raw bytes for kind 0 and 20 for kind 2.
    0 -> byteArrayOf(0) + unhex(id)
    // validAccountId caps the length at 64, so it fits one byte. The pattern allows only a-z,
    // digits, '.', '-' and '_', so ASCII is lossless.
    1 -> byteArrayOf(1, id.length.toByte()) + id.toByteArray(Charsets.US_ASCII)
    2 -> byteArrayOf(2) + unhex(id.substring(2))
    else -> throw IllegalArgumentException("not a NEAR account id")
  }

  /** Compact form: 1 ‖ pub32 ‖ LEB128 nonce ‖ receiver ‖ LEB128 height ‖
   *  LEB128 deposit ‖ signature. */
  fun compact(
    pub32: ByteArray,
    nonce: BigInteger,
    receiverId: String,
    height: BigInteger,
    depositYocto: BigInteger,
    sig64: ByteArray,
  ): ByteArray =
    byteArrayOf(1) + pub32 + Leb128.write(nonce) + encodeReceiver(receiverId) +
      Leb128.write(height) + Leb128.write(depositYocto) + sig64

  /** The borsh transaction with a single `Transfer` action. */
  fun serializeTransfer(
    signerId: String,
    publicKey32: ByteArray,
    nonce: Long,
    receiverId: String,
    blockHash: ByteArray,
    depositYocto: BigInteger,
  ): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    // The length prefix counts UTF-8 bytes, not chars.
    fun str(s: String) { val b = s.toByteArray(Charsets.UTF_8); out.write(u32le(b.size)); out.write(b) }
    str(signerId)
    out.write(0) // keyType ed25519
    out.write(publicKey32)
    out.write(u64le(nonce))
    str(receiverId)
    out.write(blockHash)
    out.write(u32le(1)) // one action
    out.write(3) // Action::Transfer
    out.write(u128le(depositYocto))
    return out.toByteArray()
  }

  /** A signed transfer: the tx bytes, the sha256 that was signed, the 64-byte
   *  signature, and the broadcast blob (tx ‖ 0 ‖ signature). */
  data class Signed(
    val transaction: ByteArray,
    val hash: ByteArray,
    val signature: ByteArray,
    val signedTransaction: ByteArray,
  )

  /** Build + sign a NEAR transfer. [blockHash] must be 32 bytes. */
  fun signTransfer(
    seed: ByteArray,
    signerId: String,
    nonce: Long,
    receiverId: String,
    blockHash: ByteArray,
    depositYocto: BigInteger,
  ): Signed {
    require(blockHash.size == 32) { "blockHash must be 32 bytes" }
    val sk = privateKey(seed)
    val pub = Ed25519Hd.publicKey(sk)
    val tx = serializeTransfer(signerId, pub, nonce, receiverId, blockHash, depositYocto)
    /**
     * The SHA-256 of the borsh bytes is what gets signed, not the bytes themselves.
     */
    val hash = MessageDigest.getInstance("SHA-256").digest(tx)
    val sig = Ed25519Hd.sign(sk, hash)
    val signedTransaction = tx + byteArrayOf(0) /* signature key type ed25519 */ + sig
    return Signed(tx, hash, sig, signedTransaction)
  }

  /** Signs a transfer with a raw ed25519 key [priv32]; the signer id is the
   *  hex public key. */
  fun signWithKey(
    priv32: ByteArray,
    nonce: BigInteger,
    receiverId: String,
    blockHash: ByteArray,
    depositYocto: BigInteger,
  ): Signed {
    require(blockHash.size == 32) { "blockHash must be 32 bytes" }
    // Accepts up to 2^64-1. toLong wraps values from 2^63 upward to negative, but u64le writes the
    // same low 64 bits, so 2^64-1 becomes eight 0xFF bytes.
    require(nonce.signum() >= 0 && nonce.bitLength() <= 64) { "nonce is u64" }
    val pub = Ed25519Hd.publicKey(priv32)
    // The signer id is the hex public key, the same string implicitAccountId gives.
    val tx = serializeTransfer(hex(pub), pub, nonce.toLong(), receiverId, blockHash, depositYocto)
    val hash = MessageDigest.getInstance("SHA-256").digest(tx)
    val sig = Ed25519Hd.sign(priv32, hash)
    return Signed(tx, hash, sig, tx + byteArrayOf(0) + sig)
  }

  // ── encoding helpers ───────────────────────────────────────────────────

  private fun u32le(v: Int): ByteArray =
    byteArrayOf((v and 0xff).toByte(), ((v ushr 8) and 0xff).toByte(),
      ((v ushr 16) and 0xff).toByte(), ((v ushr 24) and 0xff).toByte())

  private fun u64le(v: Long): ByteArray {
    val b = ByteArray(8)
    var x = v
    // ushr shifts in zeros, so negative values encode as their two's-complement bit pattern.
    for (i in 0..7) { b[i] = (x and 0xff).toByte(); x = x ushr 8 }
    return b
  }

  private fun u128le(v: BigInteger): ByteArray {
    require(v.signum() >= 0) { "deposit must be non-negative" }
    // toByteArray is big-endian two's complement and adds a leading 0x00 when the top bit is set.
    // For example, 255 gives 00 FF, which becomes FF, and 2^128-1 gives 17 bytes, which become 16.
    val be = v.toByteArray().let { if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }
    require(be.size <= 16) { "deposit exceeds u128" }
    val le = ByteArray(16)
    // Reverses into little-endian, and the unused high bytes stay zero. For example, 1000 (0x03E8)
    // becomes E8 03 followed by 14 zero bytes.
    for (i in be.indices) le[i] = be[be.size - 1 - i]
    return le
  }

  private fun hex(b: ByteArray): String {
    val sb = StringBuilder(b.size * 2)
    for (x in b) { sb.append("0123456789abcdef"[(x.toInt() ushr 4) and 0xf]).append("0123456789abcdef"[x.toInt() and 0xf]) }
    return sb.toString()
  }

  /**
   * Expects an even-length hex string, and digitToInt throws on any non-hex char. encodeReceiver
   * only passes regex-checked input.
   */
  private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { ((s[it * 2].digitToInt(16) shl 4) or s[it * 2 + 1].digitToInt(16)).toByte() }
}
