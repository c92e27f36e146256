package network.minutes.hardline.hw.core

// What the screen has to do at one step of a QR exchange.
//
// The UI shows [show] (if any) to the device and feeds what the camera reads into [receiver].
class AirGapStep(
    val vendor: HwVendor,
    val purpose: AirGapPurpose,
    val chain: HwChain?,
    val show: QrAnimation?,
    val receiver: QrReceiver,
)
