package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.QrAnimation
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.ur.UrMultipartEncoder

/**
 * Shows a UR as a sequence of multipart QR frames, sized and paced for a device's screen.
 */
class UrAnimation(
    val ur: Ur,
    val fragmentBytes: Int,
    override val framesPerSecond: Int,
) : QrAnimation {
    /**
     * Must stay declared above maxFrameLength, whose initializer encodes frames through it. Sizes
     * below MIN_FRAGMENT are raised to it.
     */
    private val encoder = UrMultipartEncoder(ur, fragmentBytes.coerceAtLeast(MIN_FRAGMENT))

    /**
     * Part numbers start at 1, so index 0 is part 1. Uppercase lets the QR use alphanumeric mode.
     */
    override fun frame(index: Int): String = encoder.partAt(index + 1L).uppercase()
    override val partCount: Int get() = encoder.seqLen
    override val urType: String get() = ur.type

    /** Longest of the first frames (at most three), measured by encoding them. */
    override val maxFrameLength: Int =
        (1..minOf(partCount + 1, 3)).maxOf { frame(it - 1).length }

    companion object {
        /** Smallest fragment size an animation is encoded with. */
        const val MIN_FRAGMENT = 20

        /**
         * The size is truncated: 100 bytes at a factor of 0.5 gives 50. Results under 20 become
         * 20.
         */
        fun forDevice(ur: Ur, device: QrDevice, density: QrDensity = QrDensity.NORMAL): UrAnimation =
            UrAnimation(
                ur,
                fragmentBytes = (device.fragmentBytes * density.factor).toInt(),
                framesPerSecond = device.framesPerSecond,
            )
    }
}
