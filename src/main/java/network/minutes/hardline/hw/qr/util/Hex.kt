package network.minutes.hardline.hw.qr.util

/** The hex codec hw/ already holds (lowercase enc, dec with an optional 0x). */
typealias Hex = network.minutes.hardline.hw.bitbox02.util.Hex
