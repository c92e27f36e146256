/*
 * Runs request and reply exchanges with a hardware wallet over a report-based transport and turns
 * its prompts and failures into calls on HwUi and typed HardwareWalletException values. rawCall
 * frames one message with WireCodec and waits for one reply. call repeats rawCall, answering
 * button, PIN and passphrase requests, until the device sends a reply that needs no user input.
 * initialize should run first: it caches the features whose session id, capabilities and model
 * flag later calls and mapFailure read. cardanoDerived records whether the cached session was
 * opened with Cardano derivation, so ensureCardano re-initializes at most once.
 */
package network.minutes.hardline.hw.trezor

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.PassphraseAnswer
import network.minutes.hardline.hw.core.PinKind
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbMessage
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.transport.TrezorTransport
import network.minutes.hardline.hw.trezor.transport.WireCodec

/**
 * One live conversation with a Trezor: wire framing, session management, and the interactive
 * loop (PIN matrix / passphrase / button confirmation).
 */
class TrezorSession(
    private val transport: TrezorTransport,
    private val ui: HwUi,
    val vendor: HwVendor = HwVendor.TREZOR,
    private val quirks: SessionQuirks = SessionQuirks(),
) {
    /**
     * Holds the result of the last successful initialize and stays null until one succeeds; a
     * failed initialize leaves the earlier value in place.
     */
    var features: TrezorFeatures? = null
        private set
    /**
     * Becomes true only after an initialize that asked for derivation succeeds, and nothing resets
     * it; it decides whether the cached session id is sent again.
     */
    private var cardanoDerived = false
    /**
     * In milliseconds; 300000 is five minutes, applied to each reply wait, including waits on the
     * user at the device.
     */
    var interactionTimeoutMs: Int = 300000
    /**
     * The hook receives only message types and byte counts, never payload contents.
     */
    var trace: ((String) -> Unit)? = null

    /**
     * One framed roundtrip: writes the message and waits for the next reply, failing with a
     * timeout when none arrives within [interactionTimeoutMs].
     */

    private fun rawCall(type: Int, data: ByteArray): Pair<Int, ByteArray> {
        trace?.invoke("-> $type (${data.size} bytes)")
        // One message may encode to several reports, and all of them are written before any reply
        // is read.
        for (f in WireCodec.encode(type, data)) transport.writeReport(f)
        // A null from the reader means no reply arrived in time, which becomes Timeout.
        val reply = WireCodec.read(transport, interactionTimeoutMs, vendor)
            ?: throw HardwareWalletException.Timeout(vendor)
        trace?.invoke("<- ${reply.first} (${reply.second.size} bytes)")
        return reply
    }

    /**
     * The interactive loop. Returns the first reply of an expected type (any type when [expect]
     * is empty) or throws mapped hardware exceptions; a refused PIN or passphrase answer cancels
     * and drains the device first.
     */
    internal fun call(messageType: Int, payload: ByteArray, expect: IntArray, chain: HwChain? = null): Pair<Int, PbMessage> {
        val outbound = rawCall(messageType, payload)
        var type = outbound.first
        var data = outbound.second

        // Each interactive branch replaces type and data with the device's next reply and loops,
        // so chained prompts such as a PIN followed by a passphrase are handled in one call; only
        // return or throw leaves.
        loop@ while (true) {
            when (type) {
                MsgType.ButtonRequest -> {
                    // Field 1 holds the button code; for example 10 or 11 shows the ADDRESS
                    // prompt, and a missing or unlisted code shows OTHER.
                    val code = PbMessage.parse(data).uint(1)?.toInt()
                    ui.onConfirmOnDevice(
                        when (code) {
                            20 -> HwPrompt.PIN_ON_DEVICE
                            19 -> HwPrompt.PASSPHRASE_ON_DEVICE
                            10, 11 -> HwPrompt.ADDRESS
                            8, 3, 2 -> HwPrompt.TRANSACTION
                            else -> HwPrompt.OTHER
                        },
                    )
                    // The reply to this empty ack comes only after the user acts on the device, so
                    // this wait uses interactionTimeoutMs.
                    val next = rawCall(MsgType.ButtonAck, ByteArray(0))
                    type = next.first; data = next.second
                }

                MsgType.PinMatrixRequest -> {
                    val onDevicePin = quirks.pinOnDeviceMessage
                    if (onDevicePin != null) {
                        // Devices that take the PIN on their own screen get the quirk's message
                        // instead of a matrix answer.
                        ui.onConfirmOnDevice(HwPrompt.PIN_ON_DEVICE)
                        val next = rawCall(onDevicePin, ByteArray(0))
                        type = next.first; data = next.second
                        continue@loop
                    }
                    // Field 1 selects the PIN purpose; a missing or unknown value gives OTHER.
                    val purpose = when (PbMessage.parse(data).uint(1)?.toInt()) {
                        1 -> PinKind.CURRENT
                        2 -> PinKind.NEW_FIRST
                        3 -> PinKind.NEW_SECOND
                        else -> PinKind.OTHER
                    }
                    val pin = ui.requestPinMatrix(purpose)
                    // Accepts 1 to 50 characters, each a digit from 1 to 9; "0123" fails because
                    // of the '0', and a null (dismissed) answer fails too.
                    val valid = pin != null && pin.isNotEmpty() && pin.all { it in '1'..'9' } && pin.length <= 50
                    if (!valid) {
                        // Cancelling first keeps the device from staying in the PIN prompt when
                        // the next call arrives.
                        cancelAndDrain()
                        throw HardwareWalletException.PinRequired(vendor)
                    }
                    // The validity check has already ruled out null, so the assertion cannot fail
                    // here.
                    val next = rawCall(MsgType.PinMatrixAck, PbWriter().string(1, pin!!).toByteArray())
                    type = next.first; data = next.second
                }

                MsgType.PassphraseRequest -> {
                    // Before initialize, features is null, so only the quirk can turn on on-device
                    // entry.
                    val onDevice = quirks.passphraseAlwaysOnDevice ||
                        features?.capabilities?.contains(17) == true
                    when (val answer = ui.requestPassphrase(onDevice)) {
                        is PassphraseAnswer.OnDevice -> {
                            // Choosing on-device entry when it was not offered counts as a
                            // refusal.
                            if (!onDevice) { cancelAndDrain(); throw HardwareWalletException.PassphraseRequired(vendor) }
                            val next = rawCall(
                                MsgType.PassphraseAck,
                                PbWriter().bool(3, true).toByteArray(),
                            )
                            type = next.first; data = next.second
                        }
                        is PassphraseAnswer.Typed -> {
                            val next = rawCall(
                                MsgType.PassphraseAck,
                                PbWriter().string(1, answer.passphrase).toByteArray(),
                            )
                            type = next.first; data = next.second
                        }
                        null -> { cancelAndDrain(); throw HardwareWalletException.PassphraseRequired(vendor) }
                    }
                }

                // A Failure ends the loop at any step; passing chain lets code 1 become
                // UnsupportedChain.
                MsgType.Failure -> throw mapFailure(PbMessage.parse(data), chain)

                else -> {
                    // For example, with expect holding 17 a reply of type 30 raises DeviceError;
                    // an empty expect accepts any type.
                    if (expect.isNotEmpty() && !expect.contains(type)) {
                        throw HardwareWalletException.DeviceError(
                            vendor, "unexpected message $type (wanted ${expect.joinToString()})",
                        )
                    }
                    return type to PbMessage.parse(data)
                }
            }
        }
    }

    /**
     * Clear whatever interactive state the device is waiting in so the next call starts
     * clean: sends Cancel and waits briefly for the answer. Best-effort: any error is ignored.
     */
    fun cancelAndDrain() {
        try {
            // Frames are written directly instead of through rawCall, so a missing reply does not
            // throw and trace is not called.
            for (frame in WireCodec.encode(MsgType.Cancel, ByteArray(0))) {
                transport.writeReport(frame)
            }
            // Waits up to 2000 ms for one reply and discards it; a null reply is ignored just like
            // an exception.
            WireCodec.read(transport, 2000, vendor)
        } catch (e: Exception) {
            // best-effort; nothing to do
        }
    }

    /**
     * Initialize, reusing the cached session id unless [deriveCardano] asks for a session with
     * Cardano keys derived and none has been opened yet.
     */
    fun initialize(deriveCardano: Boolean = false): TrezorFeatures {
        // First contact only: drain any reports left over from a previous session.
        if (features == null) {
            try {
                // Reads with a 50 ms limit until nothing arrives; a Timeout also ends the drain.
                while (transport.readReport(50) != null) Unit
            } catch (e: HardwareWalletException.Timeout) { /* idle is the goal */ }
        }

        val init = PbWriter()
        // The cached id resumes the session unless derivation is requested and has not happened
        // yet; for example, with an id cached, deriveCardano true and cardanoDerived false, no id
        // is sent and the device opens a new session.
        features?.sessionId?.let { if (!deriveCardano || cardanoDerived) init.bytes(1, it) }
        if (deriveCardano) init.bool(3, true)
        val (type, data) = rawCall(MsgType.Initialize, init.toByteArray())
        if (type == MsgType.Failure) {
            val reason = PbMessage.parse(data).uint(1)?.toInt()
            // Reason 17 gets its own user-facing message; every other reason goes through
            // mapFailure without a chain.
            if (reason == 17) {
                throw HardwareWalletException.UnsupportedDevice(
                    vendor,
                    "This model (Trezor Safe 7) uses a newer encrypted connection that " +
                        "TELRPC does not support yet.",
                )
            }
            throw mapFailure(PbMessage.parse(data), null)
        }
        // Features
        if (type != 17) {
            throw HardwareWalletException.DeviceError(vendor, "expected Features, got $type")
        }
        val parsed = TrezorFeatures.parse(PbMessage.parse(data))
        // These checks run before features is assigned, so a rejected device does not replace the
        // cached features.
        if (parsed.bootloaderMode) {
            throw HardwareWalletException.UnsupportedDevice(vendor, "It is in update mode. Unplug it and plug it back in without touching the screen.")
        }
        if (!parsed.initialized) throw HardwareWalletException.NotInitialized(vendor)
        features = parsed
        if (deriveCardano) cardanoDerived = true
        return parsed
    }

    /**
     * Makes sure the session has Cardano keys derived, re-initializing once if it has not.
     */
    fun ensureCardano() {
        // After one successful derivation this does nothing, even across later initialize calls
        // without the flag.
        if (!cardanoDerived) initialize(deriveCardano = true)
    }

    private fun mapFailure(failure: PbMessage, chain: HwChain?): HardwareWalletException {
        // Code comes from field 1 and the text from field 2, which is empty when absent.
        val code = failure.uint(1)?.toInt()
        val msg = failure.string(2).orEmpty()
        return when (code) {
            4 -> HardwareWalletException.UserRejected(vendor)
            // DeviceLocked only when features are known and isModelOne is false; before initialize
            // the comparison with null fails, so PinRequired is used.
            6, 5 ->
                if (features?.isModelOne == false) {
                    HardwareWalletException.DeviceLocked(vendor)
                } else {
                    HardwareWalletException.PinRequired(vendor)
                }
            7 -> HardwareWalletException.PinRequired(vendor, true)
            11 -> HardwareWalletException.NotInitialized(vendor)
            15, 19 -> HardwareWalletException.Busy(vendor)
            17 ->
                HardwareWalletException.UnsupportedDevice(vendor, "newer encrypted connection (THP)")
            1 ->
                if (chain != null) {
                    HardwareWalletException.UnsupportedChain(vendor, chain, "firmware does not know this message: $msg")
                } else {
                    HardwareWalletException.DeviceError(vendor, "unexpected message: $msg")
                }
            // For example, code 9 with text mentioning "Passphrase" in any case gives
            // PassphraseRequired; otherwise InvalidData carries "code 9: " plus the text.
            3, 9, 10,
            -> if (msg.contains("passphrase", ignoreCase = true)) {
                HardwareWalletException.PassphraseRequired(vendor)
            } else {
                HardwareWalletException.InvalidData(vendor, "code $code: $msg")
            }
            else -> HardwareWalletException.DeviceError(vendor, "code $code: $msg")
        }
    }
}
