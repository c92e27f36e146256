package network.minutes.hardline.hw.bitbox02

import java.security.SecureRandom
import network.minutes.hardline.hw.bitbox02.noise.CipherState
import network.minutes.hardline.hw.bitbox02.noise.NoiseXX
import network.minutes.hardline.hw.bitbox02.noise.X25519Keys
import network.minutes.hardline.hw.bitbox02.proto.BitBoxMsg
import network.minutes.hardline.hw.bitbox02.proto.PbMessage
import network.minutes.hardline.hw.bitbox02.proto.PbWriter
import network.minutes.hardline.hw.bitbox02.transport.BitBoxTransport
import network.minutes.hardline.hw.bitbox02.transport.U2fFraming
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor

/** One paired, encrypted BitBox02 session.
 *
 *  Construct with an already-open transport, then call [open], which runs in
 *  order: drain framing → device info → optional session reset → access/unlock
 *  (below [BitBoxSupport.PAIRED_UNLOCK_SINCE]) → pair (Noise XX, with the
 *  pairing-code confirmation on a fresh pairing or when the device asks for it)
 *  → encrypted unlock (from [BitBoxSupport.PAIRED_UNLOCK_SINCE]) → an encrypted
 *  device_info that also reports whether a wallet exists.
 *
 *  The caller closes **this** ([close]) when done. */
public class BitBoxSession(
  private val transport: BitBoxTransport,
  private val ui: HwUi,
  private val store: BitBoxPairingStore,
  private val random: SecureRandom = SecureRandom(),
) {
  private val vendor = HwVendor.BITBOX

  /** Per-interaction budget (button / PIN). Test-overridable. */
  public var interactionTimeoutMs: Long = 300_000

  private var recv: CipherState? = null
  private var send: CipherState? = null

  /** The device's Noise static key, learned during the handshake. */
  public var deviceStaticKey: ByteArray? = null
    private set

  /** Device info from the probe (version, unlocked flag, …). */
  public lateinit var info: BitBoxInfo
    private set

  /** The device_info Initialized flag. */
  public var initialized: Boolean = false
    private set

  /** Optional wire tracer (development/diagnostics). */
  public var trace: ((String) -> Unit)? = null

  /** @param expectInitialized when true, an uninitialised device is refused at open. */
  public fun open(expectInitialized: Boolean = true): BitBoxInfo {
    // 0. Drain stale/partial frames, then read the device info.
    try {
      // Either a null read or a Timeout ends the drain, so only leftovers from an earlier run are
      // dropped.
      while (transport.readReport(50) != null) Unit
    } catch (_: HardwareWalletException.Timeout) {
      // nothing buffered
    }
    info =
      try {
        // The info query goes out raw, without the HWW request byte, since no framing state is
        // assumed yet.
        BitBoxInfo.parse(rawQuery(byteArrayOf('i'.code.toByte()), timeoutMs = 10_000))
      } catch (e: IllegalArgumentException) {
        throw HardwareWalletException.UnsupportedDevice(vendor, "unreadable device info: ${e.message}")
      }
    BitBoxSupport.checkVersion(info)

    // A prior host-side interrupt can leave the device dirty (an in-flight op, a
    // half-completed pairing). On firmware that supports it, send the HWW reset
    // first, before pairing, so a fresh run starts clean.
    if (info.version >= BitBoxSupport.SESSION_RESET_SINCE) resetSession()

    // 1. Access/unlock gate. On older firmware this pre-pairing probe is what
    //    unlocks the device, and a timeout here means the device never unlocked.
    //    Newer firmware unlocks after pairing instead (step 3).
    if (info.version < BitBoxSupport.PAIRED_UNLOCK_SINCE) {
      if (!info.unlocked) ui.onConfirmOnDevice(HwPrompt.PIN_ON_DEVICE)
      try {
        hwwQuery(byteArrayOf('u'.code.toByte()))
      } catch (_: HardwareWalletException.Timeout) {
        // On this firmware a timeout here means the PIN was never entered.
        throw HardwareWalletException.DeviceLocked(vendor)
      }
    }

    // 2. Noise XX pairing.
    pair()

    // 3. Read the unlock state over the now-encrypted channel.
    if (info.version >= BitBoxSupport.PAIRED_UNLOCK_SINCE) pairedUnlock()

    // 4. Device name + initialised.
    val d = request(PbWriter().message(4, PbWriter()), expect = 4) // device_info
    deviceName = d.string(1)
    // A missing flag counts as not initialised.
    initialized = d.bool(2) ?: false
    if (expectInitialized && !initialized) {
      throw HardwareWalletException.NotInitialized(vendor)
    }
    return info
  }

  /** The device's user-set name, from device_info. */
  public var deviceName: String? = null
    private set

  /** Tear down the transport. Call this when the session is done. */
  public fun close() = transport.close()

  // ── 3. unlock over the encrypted channel ─────────────────────────────────────

  /** Post-pairing access step. Polls the encrypted unlock state until the device
   *  reports it is unlocked; refuses a passphrase-protected wallet and a device
   *  that stays locked past [interactionTimeoutMs]. */
  private fun pairedUnlock() {
    if (!info.unlocked) ui.onConfirmOnDevice(HwPrompt.PIN_ON_DEVICE)
    var status = request(PbWriter().message(32, PbWriter()), expect = 19) // unlock
    val deadline = System.currentTimeMillis() + interactionTimeoutMs
    while (true) {
      // A missing status reads as 0, which like any other code except 1 and 3 keeps polling.
      when ((status.uint(1) ?: 0L).toInt()) {
        1 -> throw HardwareWalletException.PassphraseRequired(vendor)
        3 -> return
      }
      // Checked after the status, so an already unlocked device returns even with a zero timeout.
      if (System.currentTimeMillis() > deadline) throw HardwareWalletException.DeviceLocked(vendor)
      Thread.sleep(100) // let the device settle, then ask again
      // Later polls use message 33, not a repeated 32.
      status = request(PbWriter().message(33, PbWriter().bool(1, false)), expect = 19)
    }
  }

  // ── HWW framing transactions ─────────────────────────────────────────────────

  /** One round-trip: write [data] (already wrapped), read one answer within [timeoutMs]. */
  private fun rawQuery(
    data: ByteArray,
    timeoutMs: Int,
  ): ByteArray {
    // data[0] requires a non-empty request; every caller passes at least one byte.
    trace?.let { it("-> op 0x%02x (%d bytes)".format(data[0].toInt() and 0xff, data.size)) }
    U2fFraming.encode(data).forEach { transport.writeReport(it) }
    val answer = U2fFraming.read(transport, timeoutMs) ?: throw HardwareWalletException.Timeout(vendor)
    trace?.let { it("<- %d bytes".format(answer.size)) }
    return answer
  }

  /** Init/reset the HWW session (framing `0x03`) before pairing, so a fresh run
   *  starts on a clean slate. Retries while busy, for up to 30 s. */
  private fun resetSession() {
    val deadline = System.currentTimeMillis() + 30_000L
    while (true) {
      val a = rawQuery(byteArrayOf(HWW_REQ_RESET), timeoutMs = 10_000)
      // Only an exact one-byte ACK ends the reset; a one-byte BUSY is retried about once a second
      // until 30 s pass.
      if (a.contentEquals(byteArrayOf(HWW_RSP_ACK))) return
      if (!a.contentEquals(byteArrayOf(HWW_RSP_BUSY)) || System.currentTimeMillis() >= deadline) {
        throw HardwareWalletException.Busy(vendor)
      }
      Thread.sleep(1_000)
    }
  }

  /** Send a framed HWW request and return the answer payload: ACK → data (status
   *  byte stripped); BUSY → re-send after 1 s, at most 30 times; NOTREADY → poll
   *  with a retry request until [interactionTimeoutMs] runs out. */
  public fun hwwQuery(
    msg: ByteArray,
  ): ByteArray {
    val deadline = System.currentTimeMillis() + interactionTimeoutMs
    var busyRetries = 0
    var answer = rawQuery(byteArrayOf(HWW_REQ_NEW) + msg, timeoutMs = 10_000)

    // The query itself answered BUSY: retry at a fixed interval, then surface Busy.
    while (answer.firstOrNull() == HWW_RSP_BUSY) {
      // The first 30 BUSY answers are retried, so the query is sent at most 31 times (about 30 s
      // of sleeping) before Busy surfaces.
      if (busyRetries++ >= 30) throw HardwareWalletException.Busy(vendor)
      Thread.sleep(1_000)
      answer = rawQuery(byteArrayOf(HWW_REQ_NEW) + msg, timeoutMs = 10_000)
    }
    // A deferred response is read with a retry request, never by re-sending the query.
    while (answer.firstOrNull() == HWW_RSP_NOTREADY) {
      // The deadline was set before the BUSY loop, so BUSY waiting also counts against
      // interactionTimeoutMs.
      if (System.currentTimeMillis() > deadline) throw HardwareWalletException.Timeout(vendor)
      Thread.sleep(200)
      answer = rawQuery(byteArrayOf(HWW_REQ_RETRY), timeoutMs = 10_000)
    }
    // An empty answer has no status byte and falls to the bad-framing branch.
    return when (answer.firstOrNull()) {
      HWW_RSP_ACK -> answer.copyOfRange(1, answer.size)
      HWW_RSP_NACK -> throw HardwareWalletException.DeviceError(vendor, "request refused (NACK)")
      // Only a RETRY poll can get here with BUSY; it is surfaced at once, not re-sent.
      HWW_RSP_BUSY -> throw HardwareWalletException.Busy(vendor)
      else -> throw HardwareWalletException.DeviceError(vendor, "bad framing answer ${answer.firstOrNull()}")
    }
  }

  public companion object {
    // Internal framing request bytes.
    private const val HWW_REQ_NEW: Byte = 0x00
    private const val HWW_REQ_RETRY: Byte = 0x01
    private const val HWW_REQ_RESET: Byte = 0x03
    // Internal framing answer bytes.
    private const val HWW_RSP_ACK: Byte = 0x00
    private const val HWW_RSP_NOTREADY: Byte = 0x01
    private const val HWW_RSP_BUSY: Byte = 0x02
    private const val HWW_RSP_NACK: Byte = 0x03

    /** base32 (RFC 4648 alphabet, `=`-padded to a multiple of 8 chars). */
    private fun base32(data: ByteArray): String {
      val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
      val sb = StringBuilder()
      var buffer = 0
      var bits = 0
      for (b in data) {
        // Old bits pile up above, but at most 12 bits are pending, so only the low 13 bits are
        // ever read. Example: 0xFF gives '7', then the 3 leftover bits padded give '4', so
        // "74======".
        buffer = (buffer shl 8) or (b.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
          bits -= 5
          sb.append(alphabet[(buffer ushr bits) and 0x1f])
        }
      }
      if (bits > 0) sb.append(alphabet[(buffer shl (5 - bits)) and 0x1f])
      while (sb.length % 8 != 0) sb.append('=')  // pad to a multiple of 8

      return sb.toString()
    }

    /** Render the pairing digest: base32, the first 20 chars split into 5-char
     *  groups, 2 groups per line. */
    public fun pairingCode(handshakeHash: ByteArray): String {
      val encoded = base32(handshakeHash)
      // Needs at least 13 input bytes (20 chars); a 32-byte hash encodes to 52 chars plus 4 '='.
      // The code shows the first 100 bits.
      return "${encoded.substring(0, 5)} ${encoded.substring(5, 10)}\n" +
        "${encoded.substring(10, 15)} ${encoded.substring(15, 20)}"
    }
  }

  // ── 2. Noise XX pairing ──────────────────────────────────────────────────────

  /** Show the pairing code and wait for both the user and the device to confirm it.
   *  The device-side pairing query runs on a daemon thread while the app-side
   *  dialog is open; a cancel or a timeout closes the transport. */
  private fun confirmPairing(code: String) {
    ui.onConfirmOnDevice(HwPrompt.OTHER)

    // The result is true/false for the device's answer, or the exception it raised.
    val result = java.util.concurrent.atomic.AtomicReference<Any?>(null)
    val hwwThread = Thread(
      { result.set(try { hwwQuery(byteArrayOf('v'.code.toByte())).contentEquals(byteArrayOf(0)) } catch (e: Exception) { e }) },
      "bitbox-pairing",
    ).apply { isDaemon = true }
    hwwThread.start()

    // A failing dialog counts as a cancel, not as a confirmation.
    val confirmed = try { ui.confirmPairingCode(vendor, code) } catch (e: Exception) { false }
    if (confirmed) {
      // Block (bounded) to read the device's result.
      hwwThread.join(interactionTimeoutMs)
      // null means the device thread has not finished within the join; closing the transport
      // unblocks its pending read.
      when (val r = result.get()) {
        true -> return
        false -> throw HardwareWalletException.PairingRejected(vendor)
        is HardwareWalletException -> throw r
        null -> { try { transport.close() } catch (_: Exception) { }; throw HardwareWalletException.Timeout(vendor) }
        else -> throw HardwareWalletException.DeviceError(vendor, "pairing: $r")
      }
    }
    // User cancelled. Unblock an in-flight device wait, give the thread a moment,
    // then give up.
    try { transport.close() } catch (_: Exception) { }
    hwwThread.join(2_000)
    throw HardwareWalletException.PairingRejected(vendor)
  }

  /** Run the Noise XX handshake with the device and derive the transport keys.
   *  Asks for the pairing-code confirmation when the device is not yet known or
   *  when the device asks for it; a newly confirmed device is remembered. */
  private fun pair() {
    val known: BitBoxPairing? = store.load()
    // A new app static key is made only when nothing is stored; reusing it lets the device
    // recognise this host next time.
    val pairing = known ?: BitBoxPairing(appStaticPrivateKey = X25519Keys.generatePrivate(random), deviceStaticPublicKeys = emptyList())
    if (known == null) {
      // Persist the fresh key first, so a later run pairs with the same static key.
      try { store.save(pairing) } catch (e: Exception) { }
    }

    val static = pairing.appStaticPrivateKey
    val hs = NoiseXX(
      initiator = true,
      s = static,
      protocolName = "Noise_XX_25519_ChaChaPoly_SHA256".toByteArray(Charsets.US_ASCII),
      random = random,
    )

    // handshake start
    if (!hwwQuery(byteArrayOf('h'.code.toByte())).contentEquals(byteArrayOf(0))) {
      throw noiseFailure("handshake start refused")
    }
    // XX (initiator): msg1 → msg2, then msg3 + the device's answer.
    val rs = try {
      hs.readMessage(handshakeQuery(hs.writeMessage()))
      // Writing msg3 completes the handshake; the device's reply to it is a flag, and exactly [1]
      // asks for code confirmation.
      val ledger = handshakeQuery(hs.writeMessage())
      val rs = hs.remoteStatic ?: throw noiseFailure("no device key")
      val knows = pairing.knows(rs)
      // Confirm the pairing code when the device asks for it (answer 1) or is unknown.
      if (ledger.contentEquals(byteArrayOf(1)) || !knows) {
        // Both sides derive the same handshake hash, so matching codes show no one sits between
        // them.
        confirmPairing(pairingCode(hs.handshakeHash()))
      }
      if (!knows) {
        // Record the newly trusted device; a save failure only means re-pairing next time.
        try { store.save(pairing.withDevice(rs)) } catch (e: Exception) { }
      }
      rs
    } catch (e: IllegalArgumentException) {
      throw noiseFailure("handshake: ${e.message}")
    }

    // Set only once the handshake (and any confirmation) succeeded.
    deviceStaticKey = rs
    try {
      val carriers = hs.split()
      // recv is set together with send, so recv is non-null whenever send is.
      send = carriers.first; recv = carriers.second // initiator: first=send, second=recv
    } catch (e: IllegalArgumentException) {
      throw noiseFailure("handshake: ${e.message}")
    }
  }

  /** A handshake HWW query; must answer ACK, then return the Noise ciphertext. */
  private fun handshakeQuery(noiseMsg: ByteArray): ByteArray {
    val res = hwwQuery(byteArrayOf('H'.code.toByte()) + noiseMsg)
    // A first byte of 0 is the device's ok; the rest is the Noise message.
    if (res.isEmpty() || res[0] != 0.toByte()) throw noiseFailure("handshake message refused")
    return res.copyOfRange(1, res.size)
  }

  private fun noiseFailure(detail: String) =
    HardwareWalletException.DeviceError(vendor, "encrypted channel: $detail")

  // ── 4. encrypted request → response ──────────────────────────────────────────

  /** Send an encrypted request and return the expected response field. Maps the
   *  device `Error` field to a typed exception and asserts the expected response
   *  field is present.
   *
   *  @param chain for `unsupportedChain` attribution. */
  internal fun request(
    request: PbWriter,
    expect: Int,
    chain: HwChain? = null,
  ): PbMessage {
    val s = send ?: throw HardwareWalletException.DeviceError(vendor, "not paired")
    val plaintext = request.toByteArray()
    trace?.let { it("-> request (${plaintext.size} bytes)") }
    // Each request uses one send nonce and one receive nonce, so requests must run one at a time
    // to keep both sides' counters in step.
    val ciphertext = s.encrypt(plaintext)
    val res = hwwQuery(byteArrayOf('n'.code.toByte()) + ciphertext)
    if (res.isEmpty() || res[0] != 0.toByte()) {
      throw HardwareWalletException.DeviceError(vendor, "encrypted request refused (${res.firstOrNull()})")
    }
    val decrypted = try {
      recv!!.decrypt(res.copyOfRange(1, res.size))
    } catch (e: IllegalArgumentException) {
      throw noiseFailure("bad response tag")
    }
    // A malformed decrypted plaintext surfaces as a typed DeviceError.
    val msg = try {
      PbMessage.parse(decrypted)
    } catch (e: IllegalArgumentException) {
      throw HardwareWalletException.DeviceError(vendor, "unreadable response")
    }
    trace?.let { it("<- response ${msg.oneof(*BitBoxMsg.Resp.ALL)} (${decrypted.size} bytes)") }

    // The Error field wins over the expected field, so a device error is never reported as an
    // unexpected response.
    msg.message(2)?.let { throw mapError(it, chain) } // Error field
    if (!msg.has(expect)) {
      throw HardwareWalletException.DeviceError(vendor, "unexpected response ${msg.oneof(*BitBoxMsg.Resp.ALL)} (wanted $expect)")
    }
    // has(expect) was checked just above.
    return msg.message(expect)!!
  }

  /** Map the device `Error` message to an app exception. */
  internal fun mapError(
    e: PbMessage,
    chain: HwChain?,
  ): HardwareWalletException {
    val code = (e.uint(1) ?: 0L).toInt()
    val message = e.string(2) ?: ""
    return when (code) {
      104 -> HardwareWalletException.UserRejected(vendor)
      106 -> if (chain != null) {
        HardwareWalletException.UnsupportedChain(vendor, chain, "disabled on this edition: $message")
      } else {
        HardwareWalletException.UnsupportedDevice(vendor, "This feature is disabled on this BitBox.")
      }
      // initialized stays false until step 4 of open reads device_info, so an invalid-state error
      // raised earlier in open always maps to NotInitialized.
      105 -> if (!initialized) {
        HardwareWalletException.NotInitialized(vendor)
      } else {
        HardwareWalletException.DeviceError(vendor, "invalid state: $message")
      }
      101 -> HardwareWalletException.InvalidData(vendor, "code $code: $message")
      else -> HardwareWalletException.DeviceError(vendor, "code $code: $message")
    }
  }
}
