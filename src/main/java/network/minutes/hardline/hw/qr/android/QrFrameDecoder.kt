package network.minutes.hardline.hw.qr.android

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes QR codes from luminance (Y) frames.
 *
 * Two passes per frame. The fast pass targets a central square crop. Every
 * [hardEvery] misses the full frame is tried with TRY_HARDER, which catches
 * codes near the frame edges.
 */
class QrFrameDecoder(private val hardEvery: Int = 3) {
    private val reader = QRCodeReader()
    private val fast: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        // Byte-mode payloads are read as ISO-8859-1.
        DecodeHintType.CHARACTER_SET to "ISO-8859-1",
    )
    private val hard = fast + (DecodeHintType.TRY_HARDER to true)

    private var misses = 0

    /** Decodes [luminance] (a tight, row-major Y plane of [width] x [height])
     *  to the first found QR code's text, or null. Call from a single thread. */
    fun decode(luminance: ByteArray, width: Int, height: Int): String? {
        if (width <= 0 || height <= 0 || luminance.size < width * height) return null
        // Square crop = 90% of the short side, centred in the frame.
        val side = (minOf(width, height) * 0.9).toInt()
        val left = (width - side) / 2
        val top = (height - side) / 2
        tryDecode(PlanarYUVLuminanceSource(luminance, width, height, left, top, side, side, false), fast)
            ?.let { misses = 0; return it }
        // hardEvery must be at least 1, since zero makes the modulo throw. With 3, the full frame
        // is scanned on misses 3, 6, 9, and so on.
        misses++
        if (misses % hardEvery == 0) {
            tryDecode(PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false), hard)
                ?.let { misses = 0; return it }
        }
        return null
    }

    private fun tryDecode(source: PlanarYUVLuminanceSource, hints: Map<DecodeHintType, Any>): String? = try {
        reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    } catch (_: ReaderException) {
        null
    } catch (_: RuntimeException) {
        null
    } finally {
        // Clears reader state so one frame's result cannot carry into the next.
        reader.reset()
    }
}
