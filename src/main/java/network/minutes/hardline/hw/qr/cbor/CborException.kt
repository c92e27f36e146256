package network.minutes.hardline.hw.qr.cbor

/** CBOR decode/encode failure. */
internal class CborException(msg: String) : Exception(msg)
