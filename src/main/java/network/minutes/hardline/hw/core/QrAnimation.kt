package network.minutes.hardline.hw.core

/**
 * An outgoing animated-QR stream: a part count and each frame's payload
 * (to render as a QR).
 */
interface QrAnimation {
    fun frame(index: Int): String

    /**
     * Playback rate for cycling frames when rendering the animation.
     */
    val framesPerSecond: Int

    val maxFrameLength: Int

    val partCount: Int

    val urType: String
}
