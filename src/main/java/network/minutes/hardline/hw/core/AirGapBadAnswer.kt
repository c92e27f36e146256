package network.minutes.hardline.hw.core

/**
 * The device's QR answer could not be used. Tells the user nothing was sent and the step can be
 * tried again.
 */
class AirGapBadAnswer(vendor: HwVendor, detail: String) :
    HardwareWalletException(
        "The ${vendor.displayName}'s QR code couldn't be used. Nothing was sent. Try the step again.",
        "bad QR answer: $detail",
    )
