package network.minutes.hardline.ui.kit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object Qr {
    /**
     * Render [text] as a QR bitmap. When [logo] is supplied, error-correction is raised to H
     * and a white rounded tile is drawn in the centre with the logo on top of it.
     */
    fun bitmap(text: String, size: Int, logo: Drawable? = null, fg: Int = 0xFF050505.toInt(), ecl: Boolean = false): Bitmap {
        // H where a logo covers the centre; L when [ecl] is set; M otherwise.
        val level = when {
            // The logo check comes first, so a logo forces H even when [ecl] is set.
            logo != null -> ErrorCorrectionLevel.H
            ecl -> ErrorCorrectionLevel.L
            else -> ErrorCorrectionLevel.M
        }
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to level, EncodeHintType.MARGIN to 2)
        // QRCodeWriter may return a matrix larger than [size], so the bitmap takes its width and
        // height from the matrix instead.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val w = m.width; val h = m.height
        val px = IntArray(w * h)
        // Row-major fill: module (x, y) lands at y * w + x. Unset modules are opaque white, not
        // transparent.
        for (y in 0 until h) for (x in 0 until w) px[y * w + x] = if (m.get(x, y)) fg else 0xFFFFFFFF.toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        if (logo != null) {
            // White tile is 52/220 of the code's width, the logo 44/220; both centred.
            val c = Canvas(bmp)
            val cx = w / 2f; val cy = h / 2f
            // For w = 440 the tile is 104 px with a corner radius of about 22.9, and the logo is
            // 88 px.
            val tile = w * 52f / 220f
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
            c.drawRoundRect(RectF(cx - tile / 2, cy - tile / 2, cx + tile / 2, cy + tile / 2),
                tile * 0.22f, tile * 0.22f, bg)
            val m = w * 44f / 220f
            logo.setBounds((cx - m / 2).toInt(), (cy - m / 2).toInt(), (cx + m / 2).toInt(), (cy + m / 2).toInt())
            logo.draw(c)
        }
        return bmp
    }
}
