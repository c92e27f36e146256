package network.minutes.hardline.hw.qr.android

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.SurfaceHolder
import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.core.QrReceiver

/**
 * Scans QR codes from the back camera preview. Camera1 hands us an NV21 buffer
 * per frame via [onPreviewFrame]; it is decoded on a background thread and each
 * new code is fed to the [QrReceiver].
 */
@Suppress("DEPRECATION")
class CameraQrScanner(
    private val receiver: QrReceiver,
    private val onProgress: (QrProgress) -> Unit,
    private val onComplete: () -> Unit,
    private val onCameraError: (String) -> Unit,
) : SurfaceHolder.Callback, android.hardware.Camera.PreviewCallback {

    private val main = Handler(Looper.getMainLooper())
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var camera: android.hardware.Camera? = null
    @Volatile private var done = false
    @Volatile private var busy = false   // true while a frame is being decoded — drop frames while busy
    /** Successful decodes (frames dropped while [busy] are not counted). */
    @Volatile var codesSeen = 0
        private set
    private val decoder = QrFrameDecoder()   // one reusable decoder
    private var lastText: String? = null   // dedup: only feed a code that differs from the last one read
    private var w = 0
    private var h = 0

    fun start(holder: SurfaceHolder) {
        // The scan thread is created once and reused across start calls until stop().
        if (thread == null) {
            val t = HandlerThread("qr-scan").also { it.start() }
            handler = Handler(t.looper)
            thread = t
        }
        holder.addCallback(this)
        // If the surface already exists, surfaceCreated will not fire for this callback, so open
        // now.
        if (holder.surface?.isValid == true) open(holder)
    }

    fun stop() {
        try { camera?.setPreviewCallbackWithBuffer(null); camera?.stopPreview(); camera?.release() } catch (_: Exception) {}
        camera = null
        thread?.quitSafely(); thread = null; handler = null
    }

    /** Switch the torch on/off. True if the camera supports torch mode and it was set. */
    fun setTorch(on: Boolean): Boolean = try {
        val c = camera ?: throw IllegalStateException()
        val p = c.parameters
        val modes = p.supportedFlashModes
        if (modes != null && android.hardware.Camera.Parameters.FLASH_MODE_TORCH in modes) {
            p.flashMode = if (on) android.hardware.Camera.Parameters.FLASH_MODE_TORCH else android.hardware.Camera.Parameters.FLASH_MODE_OFF
            // Parameters are a copy and take effect only when assigned back.
            c.parameters = p; true
        } else false
    } catch (_: Exception) { false }

    override fun surfaceCreated(holder: SurfaceHolder) { open(holder) }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { stop() }

    private fun open(holder: SurfaceHolder) {
        // camera != null guards against opening twice from start and surfaceCreated. done keeps a
        // finished scan from reopening the camera.
        if (camera != null || done) return
        var opened: android.hardware.Camera? = null
        try {
            val cam = android.hardware.Camera.open() ?: throw IllegalStateException("no back camera")
            opened = cam
            val params = cam.parameters
            // Pick the preview size whose pixel count is closest to 1280×720.
            val size = params.supportedPreviewSizes
                .minByOrNull { kotlin.math.abs(it.width * it.height - 921_600) }
                ?: params.supportedPreviewSizes[0]
            w = size.width; h = size.height
            params.setPreviewSize(w, h)
            // Continuous autofocus where available, so the code comes into focus without a tap.
            val modes = params.supportedFocusModes.orEmpty()
            when {
                android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO in modes ->
                    params.focusMode = android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in modes ->
                    params.focusMode = android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            cam.parameters = params
            // This rotates only the on-screen preview. Callback buffers still arrive in sensor
            // orientation.
            cam.setDisplayOrientation(90)   // portrait
            cam.setPreviewDisplay(holder)
            // Preview callback with reused buffers (NV21 = w*h*3/2).
            val bufSize = w * h * 3 / 2
            // The camera fills only queued buffers. A frame that arrives with none queued is
            // dropped, so every buffer must be handed back.
            repeat(3) { cam.addCallbackBuffer(ByteArray(bufSize)) }
            cam.setPreviewCallbackWithBuffer(this)
            cam.startPreview()
            camera = cam
        } catch (_: Exception) {
            try { opened?.release() } catch (_: Exception) {}
            main.post { onCameraError("The camera could not be opened.") }
        }
    }

    override fun onPreviewFrame(data: ByteArray?, cam: android.hardware.Camera?) {
        if (data == null) return
        // A skipped frame must still return its buffer, or the three-buffer pool runs dry and the
        // preview stops delivering.
        if (done || busy) { cam?.addCallbackBuffer(data); return }
        busy = true
        // Snapshot the preview size so it can't change under the decode.
        val fw = w; val fh = h
        // handler is null after stop(). The frame is skipped and its buffer returned.
        val worker = handler ?: run { busy = false; cam?.addCallbackBuffer(data); return }
        worker.post {
            try {
                val text = decoder.decode(data, fw, fh)   // null = no decodable QR
                if (text != null && !done) {
                    // Counts repeated reads of the same code as well.
                    codesSeen++
                    if (text != lastText) {   // only feed a code that differs from the last one read
                        lastText = text
                        val p = receiver.receive(text)
                        if (p !is QrProgress.Ignored) main.post { onProgress(p) }
                        // done stops further feeding, and open() will not restart the camera.
                        // onComplete fires only on this transition.
                        if (p is QrProgress.Complete && !done) { done = true; main.post { onComplete() } }
                    }
                }
            } finally {
                busy = false   // only after feeding
                // Done in finally so a throwing decode or receiver still returns the buffer and
                // clears busy.
                try { cam?.addCallbackBuffer(data) } catch (_: Exception) {}
            }
        }
    }
}
