package network.minutes.hardline.hw.trezor

import network.minutes.hardline.hw.trezor.proto.PbMessage

/** What a Trezor reports in its Features message, as far as the session and the signer use it. */
class TrezorFeatures(
    /** The session to resume on the next Initialize. */
    val sessionId: ByteArray?,
    /** Capability codes (see Capability). */
    val capabilities: Set<Int>,
    val bootloaderMode: Boolean,
    val initialized: Boolean,
    /** Null when the firmware does not say. */
    val unlocked: Boolean?,
    val versionString: String,
    val internalModel: String?,
    val model: String?,
) {
    val isModelOne: Boolean get() = internalModel == "T1B1" || model == "1"

    companion object {
        /** Features fields: 2-4 version, 5 bootloader_mode, 12 initialized, 16 unlocked, 21 model, 30 capabilities, 35 session_id, 44 internal_model. */
        internal fun parse(m: PbMessage): TrezorFeatures = TrezorFeatures(
            sessionId = m.bytes(35),
            capabilities = m.uints(30).map { it.toInt() }.toSet(),
            bootloaderMode = m.bool(5) == true,
            initialized = m.bool(12) == true,
            unlocked = m.bool(16),
            versionString = listOf(2, 3, 4).joinToString(".") { (m.uint(it) ?: 0).toString() },
            internalModel = m.string(44),
            model = m.string(21),
        )
    }
}
