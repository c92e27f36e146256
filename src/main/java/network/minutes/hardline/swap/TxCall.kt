package network.minutes.hardline.swap

import java.math.BigInteger

/** One contract call: target address, value sent and calldata. */
class TxCall(val to: ByteArray, val value: BigInteger, val data: ByteArray)
