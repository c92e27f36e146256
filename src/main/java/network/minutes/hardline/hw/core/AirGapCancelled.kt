package network.minutes.hardline.hw.core

/** The user closed the air-gap step before finishing; nothing was signed or sent. */
class AirGapCancelled(vendor: HwVendor) :
    HardwareWalletException(
        "You closed the ${vendor.displayName} step. Nothing was signed or sent.",
        "air-gap step cancelled",
    )
