package network.minutes.hardline.hw.core

/** Result of a message-sign round trip across the transports. */
class SignedMessage(
    val chain: HwChain,
    val format: MessageFormat,
    /** The exact bytes the device signed. */
    val signedBytes: ByteArray,
    /** The signature returned by the device. */
    val signature: ByteArray,
    /** Signer's public key, when returned; null otherwise. */
    val publicKey: ByteArray?,
)
