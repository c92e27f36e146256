package network.minutes.hardline.hw.qr.ur

/** Errors surfaced while encoding, decoding, or reassembling URs. */
class UrException(msg: String) : Exception(msg)
