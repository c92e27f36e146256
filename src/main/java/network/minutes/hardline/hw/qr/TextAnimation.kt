package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.QrAnimation

/** A plain text payload shown as a single QR frame. */
class TextAnimation(private val text: String, override val framesPerSecond: Int = 1) : QrAnimation {
    /**
     * Every index yields the same text, matching partCount 1.
     */
    override fun frame(index: Int): String = text
    override val partCount: Int get() = 1
    override val urType: String get() = "text"
    override val maxFrameLength: Int get() = text.length
}
