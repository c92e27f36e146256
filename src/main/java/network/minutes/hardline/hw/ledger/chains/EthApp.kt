package network.minutes.hardline.hw.ledger.chains

import java.math.BigInteger

import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.Eip712TypedData
import network.minutes.hardline.hw.core.EvmTxCodec
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * Ethereum application logic over a [Transport]. The chunking, the field
 * definitions, and the struct walk all follow the device's wire format.
 */
class EthApp(private val t: Transport) {
  private val app = "Ethereum"

  data class Config(val blindSigningEnabled: Boolean, val version: String)

  fun config(): Config {
    val r = Apdu.call(t, app, CLA, INS_CONFIG, 0x00, 0x00)
    /**
     * Bit 0 of byte 0 is the blind-signing flag. Bytes 1 to 3 are the major, minor and patch
     * version.
     */
    return Config(
      blindSigningEnabled = (r[0].toInt() and 0x01) != 0,
      version = "${r[1].toInt()}.${r[2].toInt()}.${r[3].toInt()}",
    )
  }

  /** Address for [path]. `display` shows it on-device; `chainId` is sent along only when displaying. */
  fun getAccount(path: HdPath, display: Boolean, chainId: Long? = null): HwAccount {
    val ext = path.ledgerBytes()
    // chainId is sent as 8 big-endian bytes, and only when the address is shown on the device.
    val data = ext + (if (display && chainId != null) Bytes.be64(chainId) else byteArrayOf())
    val r = ByteReader(Apdu.call(t, app, CLA, INS_ADDRESS, if (display) 0x01 else 0x00, 0x00, data))
    val pub = r.take(r.u8())
    val addr = String(r.take(r.u8()), Charsets.US_ASCII) // ASCII hex
    val expected = Bytes.hex(Secp256k1.ethAddress(pub))
    // The returned address must match the one derived from the returned key. Case and a leading 0x
    // are ignored.
    if (!expected.equals(addr.removePrefix("0x"), ignoreCase = true)) throw Ledger.mismatch("address and key disagree")
    return HwAccount(HwChain.EVM, path, checksum(expected), Secp256k1.compress(pub))
  }

  /** personal_sign. The device signs over the \x19Ethereum Signed Message prefix plus the message. */
  fun signPersonal(message: ByteArray, path: HdPath): EcdsaSig {
    // The address is not shown here. The key is only needed to recover the signature.
    val pub = getAccount(path, false).publicKey!!
    val r = sendChunked(INS_SIGN_PERSONAL, path, Bytes.be32(message.size) + message, 0,
      checkBlindSigning = true)
    // The device signs prefix + message; expected digest for recovery:
    val digest = Hashes.keccak256(
      ("\u0019Ethereum Signed Message:\n" + message.size).toByteArray() + message,
    )
    return checkMessageSig(r, digest, pub)
  }

  /**
   * Sign [tx] on-device. If [trustedErc20Descriptor] is given, it is sent to
   * the app first as ERC-20 token info.
   */
  fun signTx(tx: UnsignedTx.Evm, path: HdPath,
             trustedErc20Descriptor: ByteArray? = null): SignedTx {
    val pub = getAccount(path, false).publicKey!!

    trustedErc20Descriptor?.let {
      Apdu.call(t, app, CLA, INS_ERC20_INFO, 0x00, 0x00, it)
    }

    val tlv = EvmTxCodec.unsignedPayload(tx)
    val tail = if (tx.fee is UnsignedTx.EvmFee.Legacy)
      // legacy payloads end with chainId, 0, 0; those bytes stay in one frame
      2 + EvmTxCodec.Rlp.int(BigInteger.valueOf(tx.chainId)).size
    else 0
    // A blind-signing diagnosis is only tried for transactions that carry data.
    val sigd = sendChunked(INS_SIGN_TX, path, tlv, tail,
      checkBlindSigning = tx.data.isNotEmpty())

    // Byte 0 is not read. r is bytes 1..32 and s is bytes 33..64, and the recovery id is
    // recomputed against the account key.
    if (sigd.size < 65) throw Ledger.mismatch("short signature")
    val r = BigInteger(1, sigd.copyOfRange(1, 33))
    val s = BigInteger(1, sigd.copyOfRange(33, 65))
    // Recovery runs over keccak256 of the exact payload that was streamed.
    val recId = Secp256k1.recId(Hashes.keccak256(tlv), r, s, pub)
    // Only recovery ids 0 and 1 with a low-S value are accepted.
    if (recId !in 0..1 || !Secp256k1.isLowS(s)) throw Ledger.mismatch("EVM signature does not recover the account")

    val raw = EvmTxCodec.signedRaw(tx, recId, r, s)
    return SignedTx(HwChain.EVM, raw, EvmTxCodec.txHash(raw), listOf(EcdsaSig(r, s, recId)))
  }

  /** EIP-712: sends the type definitions and the domain and message values, then asks for the signature. */
  fun signTypedData(data: Eip712TypedData, path: HdPath): EcdsaSig {
    val pub = getAccount(path, false).publicKey!!

    // EIP712Domain definitions always go first, then the other types in map order.
    for (type in listOf("EIP712Domain") + data.types.keys.filter { it != "EIP712Domain" }) {
      send712(INS_EIP712_DEF, 0x00, 0x00, type.toByteArray(Charsets.US_ASCII))
      // The type name is sent with P2 0x00 and each field definition with P2 0xFF.
      for (field in data.types.getValue(type)) send712(INS_EIP712_DEF, 0x00, 0xFF, fieldDef(field, data))
    }
    sendStruct(data, "EIP712Domain", data.domain, withTypeName = true)
    sendStruct(data, data.primaryType, data.message, withTypeName = true)
    val r = Apdu.send(t, CLA, INS_SIGN_EIP712, 0x00, 0x01, path.ledgerBytes())
    if (!r.ok) throw signError(r.sw, true)
    return checkMessageSig(r.data, data.digest(), pub)
  }

  /** 65-byte message signature → EcdsaSig, recovering against the expected account. */
  private fun checkMessageSig(sig: ByteArray, digest: ByteArray, pub: ByteArray): EcdsaSig {
    // Byte 0 is not read here either. recId comes from recovering against pub.
    val r = BigInteger(1, sig.copyOfRange(1, 33))
    val s = BigInteger(1, sig.copyOfRange(33, 65))
    val recId = Secp256k1.recId(digest, r, s, pub)
    if (recId !in 0..1) throw Ledger.mismatch("message signature does not recover the account")
    return EcdsaSig(r, s, recId)
  }

  // -- chunking ---------------------------------------------------------------

  /**
   * Stream [data] in APDUs of about CHUNK bytes. The first frame carries the
   * derivation path; later frames carry P1 = 0x80. The last [tail] bytes must
   * never be split across frames.
   */
  private fun sendChunked(ins: Int, path: HdPath, data: ByteArray, tail: Int,
                          checkBlindSigning: Boolean): ByteArray {
    val ext = path.ledgerBytes()
    val split = data.size - tail
    var off = 0
    var first = true
    var sig = byteArrayOf()
    // The first frame is always sent, even for empty data, so the path always reaches the device.
    while (off < data.size || first) {
      // The first frame gives up room for the path bytes, so its data share is CHUNK minus the
      // path length.
      var len = minOf(if (first) CHUNK - ext.size else CHUNK, data.size - off)
      // A frame that would end inside the last tail bytes is cut back, so the tail always arrives
      // whole in one frame. For chainId 1, int_ gives one byte and tail is 3.
      if (tail > 0 && off + len > split && off + len < data.size) {
        // Either send the rest in one frame or stop before the tail.
        len = if (data.size - off + (if (first) ext.size else 0) <= 255)
          data.size - off else split - off
      }
      val p1 = if (first) 0x00 else 0x80
      val frame = (if (first) ext else byteArrayOf()) + data.copyOfRange(off, off + len)
      val r = Apdu.send(t, CLA, ins, p1, 0x00, frame)
      if (!r.ok) throw signError(r.sw, checkBlindSigning)
      // Only the response to the last frame is kept as the signature. Earlier responses only need
      // a success status.
      sig = r.data; off += len; first = false
    }
    return sig
  }

  /**
   * Maps a failing status to an exception. For 0x6A80 on a request that may
   * need blind signing, the app's config is asked whether blind signing is
   * off; a device that cannot answer CONFIG leaves the generic error.
   */
  private fun signError(sw: Int, checkBlindSigning: Boolean): HardwareWalletException {
    if (sw == 0x6A80 && checkBlindSigning &&
        runCatching { !config().blindSigningEnabled }.getOrDefault(false))
      return HardwareWalletException.BlindSigningRequired(Ledger.V, app)
    return Ledger.error(sw, app)
  }

  private fun send712(ins: Int, p1: Int, p2: Int, data: ByteArray) {
    val r = Apdu.send(t, CLA, ins, p1, p2, data)
    // 0x6D00 on an EIP-712 command is reported as an app too old for it.
    if (!r.ok) throw if (r.sw == 0x6D00) HardwareWalletException.AppTooOld(Ledger.V, app)
                     else signError(r.sw, true)
  }

  // -- EIP-712 struct walk ----------------------------------------------------

  /**
   * Send one struct's values in definition order. With [withTypeName] the
   * struct's name is sent first; nested structs recurse without it.
   */
  private fun sendStruct(data: Eip712TypedData, structName: String,
                         values: Map<String, Any?>, withTypeName: Boolean) {
    if (withTypeName) send712(INS_EIP712_IMPL, 0x00, 0x00, structName.toByteArray(Charsets.US_ASCII))
    for (field in data.types.getValue(structName)) {
      val v = values[field.name] ?: throw IllegalArgumentException("missing EIP-712 field ${field.name}")
      // Struct values recurse through the same step.
      if (field.type in data.types) {
        sendStruct(data, field.type, @Suppress("UNCHECKED_CAST") (v as Map<String, Any>),
          withTypeName = false)
        continue
      }
      val raw: ByteArray = when {
        field.type == "string" -> (v as String).toByteArray(Charsets.UTF_8)
        field.type == "bool" -> byteArrayOf(if (v as Boolean) 1 else 0)
        field.type.startsWith("uint") || field.type.startsWith("int") -> {
          val bi = v as BigInteger
          // Two's-complement for negatives is not supported.
          if (bi.signum() < 0) throw IllegalArgumentException("negative EIP-712 integers are not supported")
          // Zero has no minimal bytes, so it is sent as a single 0x00.
          Bytes.minimal(bi).takeIf { it.isNotEmpty() } ?: byteArrayOf(0)
        }
        else -> v as ByteArray // address, fixed bytesN, dynamic bytes
      }
      // uint16 length prefix + value, split into 255-byte chunks;
      // P1 = 0xFF marks that more chunks follow.
      val chunks = Bytes.chunks(Bytes.be16(raw.size) + raw, 255)
      for ((i, c) in chunks.withIndex()) {
        send712(INS_EIP712_IMPL, if (i < chunks.size - 1) 0xFF else 0x00, 0xFF, c)
      }
    }
  }

  /**
   * Encode one field definition: the type descriptor, then the
   * length-prefixed field name.
   */
  private fun fieldDef(field: Eip712TypedData.Field, data: Eip712TypedData): ByteArray {
    val name = field.name.toByteArray(Charsets.US_ASCII)
    val h = field.type
    val type: ByteArray
    when {
      // Struct names are checked first, so a struct named like a base type is still sent as a
      // struct.
      h in data.types -> { // struct
        type = byteArrayOf(0x00) + h.length.toByte() + h.toByteArray(Charsets.US_ASCII)
      }
      h == "address" -> type = byteArrayOf(0x03)
      h == "bool" -> type = byteArrayOf(0x04)
      h == "string" -> type = byteArrayOf(0x05)
      // The exact "bytes" match must come before the startsWith test, which reads the size from
      // the suffix.
      h == "bytes" -> type = byteArrayOf(0x07)
      h.startsWith("bytes") -> type = byteArrayOf(0x46, h.removePrefix("bytes").toInt().toByte()) // fixed
      // The size byte is the width in bytes. "uint" alone means 256, so both "uint" and "uint256"
      // give 0x42, 32.
      h.startsWith("uint") -> type = byteArrayOf(0x42, ((h.removePrefix("uint").ifEmpty { "256" }.toInt() / 8)).toByte())
      h.startsWith("int") -> type = byteArrayOf(0x41, ((h.removePrefix("int").ifEmpty { "256" }.toInt() / 8)).toByte())
      else -> throw IllegalArgumentException("unsupported EIP-712 type $h")
    }
    return type + byteArrayOf(name.size.toByte()) + name
  }

  companion object {
    const val CLA = 0xE0
    const val INS_CONFIG = 0x06
    const val INS_ADDRESS = 0x02
    const val INS_SIGN_TX = 0x04
    const val INS_ERC20_INFO = 0x0A
    const val INS_EIP712_DEF = 0x1A
    const val INS_SIGN_EIP712 = 0x0C
    const val INS_EIP712_IMPL = 0x1C
    const val INS_SIGN_PERSONAL = 0x08
    const val CHUNK = 150

    /** EIP-55 mixed-case checksum. */
    fun checksum(hex40: String): String {
      val lower = hex40.lowercase().removePrefix("0x")
      val hash = Bytes.hex(Hashes.keccak256(lower.toByteArray(Charsets.US_ASCII)))
      // A hex letter is uppercased when the hash nibble at the same position is 8 or more.
      return "0x" + lower.mapIndexed { i, c ->
        if (c in 'a'..'f' && hash[i].digitToInt(16) >= 8) c.uppercaseChar() else c
      }.joinToString("")
    }
  }
}
