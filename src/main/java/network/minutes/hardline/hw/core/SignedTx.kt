package network.minutes.hardline.hw.core

/** Result of a sign round trip. */
class SignedTx(
    val chain: HwChain,
    val raw: ByteArray,
    val txId: String? = null,            // transaction id, if known
    val ecdsa: List<EcdsaSig> = emptyList(),  // ECDSA signatures, if any
    val vbytes: Int = 0,                 // virtual size, 0 if unknown
)
