package network.minutes.hardline.hw.core

// ===== Air-gap UI contract =====
//
// What a QR-capable screen has to provide on top of everything [HwUi] already asks.
interface AirGapUi : HwUi {
    /**
     * Carry one step of the exchange: show [AirGapStep.show] to the device and relay what the
     * device's screen shows back into [AirGapStep.receiver].
     *
     * Return `false` if it was cancelled.
     */
    @Throws(InterruptedException::class)
    fun airGap(step: AirGapStep): Boolean
}
