package network.minutes.hardline.hw.core

import java.math.BigInteger

/**
 * An ECDSA signature as returned by a device: `r`, `s` and the recovery id.
 */
class EcdsaSig(
    val r: BigInteger,
    val s: BigInteger,
    val recId: Int,
)
