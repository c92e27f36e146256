package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * The camera scanner. It decodes QR codes with ZXing from Camera1 preview frames on a
 * background thread and returns the text in the `qr` extra. When the camera is not
 * available it shows a fallback that lets the user paste the value from the clipboard
 * or go back.
 *
 * The scanner forces the night configuration onto its own window regardless of the theme.
 */
class QrScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

  private val reader = QRCodeReader()
  private var camera: Camera? = null
  private var decodeThread: HandlerThread? = null
  private var decodeHandler: Handler? = null
  @Volatile private var decoding = false
  @Volatile private var done = false

  private var torchOn = false

  private var previewW = 0
  private var previewH = 0

  private lateinit var surface: SurfaceView
  private lateinit var overlay: ScanOverlay
  private lateinit var hint: TextView
  private lateinit var torch: Button

  /** The no-camera fallback: shown when the camera cannot be used. */
  private lateinit var fallback: LinearLayout

  /** True when the caller asked for the auth scan mode ([EXTRA_MODE] set to [MODE_AUTH]). */
  private val authMode: Boolean get() = intent.getStringExtra(EXTRA_MODE) == MODE_AUTH

  /**
   * True when scanning a code rather than an address: the fallback texts then speak of
   * the code. A missing intent gives the default presentation.
   */
  private val codeMode: Boolean get() = intent?.getStringExtra(EXTRA_KIND) == "code"

  override fun attachBaseContext(newBase: Context) {
    // Pin the night configuration onto this activity's own context, so the scanner
    // stays dark on both themes without touching the application context.
    val conf = Configuration(newBase.resources.configuration)
    // Clear the night bits before setting YES, so that NIGHT_NO is not left combined with it.
    conf.uiMode = (conf.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
        Configuration.UI_MODE_NIGHT_YES
    super.attachBaseContext(newBase.createConfigurationContext(conf))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (LockGuard.bounced(this)) return

    val screen = FrameLayout(this).apply { setBackgroundColor(0xFF050505.toInt()) }
    surface = SurfaceView(this)
    screen.addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    overlay = ScanOverlay(this)
    screen.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    // The bar: a Close button, the title, and the torch (shown only when supported).
    val bar = Kit.row(this).apply { setPadding(dp(4), 0, dp(16), 0) }
    bar.addView(
        Kit.iconButton(this, R.drawable.ic_close, "Close") {
          setResult(RESULT_CANCELED)
          finish()
        },
    )
    bar.addView(
        Kit.text(this, intent.getStringExtra("title") ?: "Scan a code", Tok.Type.BODY_L)
            .apply { typeface = Tok.semibold },
        Kit.weight().apply { leftMargin = dp(4) },
    )
    torch =
        Kit.textButton(this, "Torch") { toggleTorch() }
            .apply { visibility = View.GONE }
    bar.addView(torch)
    screen.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56), Gravity.TOP))

    hint =
        TextView(this).apply {
          text = if (authMode) getString(R.string.b14_scan_auth_hint) else "Point at the QR code"
          Tok.style(this, Tok.Type.BODY)
          background = Kit.rounded(0xCC050505.toInt(), dp(12).toFloat())
          setPadding(dp(16), dp(12), dp(16), dp(12))
        }
    screen.addView(
        hint,
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
          bottomMargin = dp(56)
        },
    )

    // The no-camera state: a title, an explanation, and two ways out (paste or go back).
    fallback =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(0xF2050505.toInt())
          setPadding(dp(32), dp(40), dp(32), dp(40))
          visibility = View.GONE
        }
    fallback.addView(
        TextView(this).apply {
          text =
              if (authMode) {
                getString(R.string.b14_scan_auth_fb_title)
              } else if (codeMode) {
                "Scan the code another way"
              } else {
                "Enter the address another way"
              }
          Tok.style(this, Tok.Type.TITLE)
        },
    )
    fallback.addView(
        TextView(this).apply {
          text =
              if (authMode) {
                getString(R.string.b14_scan_auth_fb_body)
              } else if (codeMode) {
                "The camera is not available right now. On the computer, copy the code's text from the same page, then paste it here."
              } else {
                "The camera is not available right now. You can still fill the address without it: paste one you have copied, or go back and type it in."
              }
          Tok.style(this, Tok.Type.BODY, Tok.MUTED)
          setPadding(0, dp(12), 0, dp(24))
        },
    )
    val paste = Kit.primary(this, "Paste from clipboard") { pasteFromClipboard() }
    fallback.addView(paste, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
    val back =
        Kit.secondary(this, if (authMode || codeMode) "Go back" else "Go back and type it") {
          setResult(RESULT_CANCELED)
          finish()
        }
    // This replaces the fixed 56dp height set above with WRAP_CONTENT and a minimum height, so the
    // label can grow taller.
    paste.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    paste.minimumHeight = dp(56)
    back.minimumHeight = dp(52)
    fallback.addView(
        back,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(10)
        },
    )
    screen.addView(
        fallback,
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.CENTER
        },
    )

    // Keep the controls clear of the system bars.
    screen.setOnApplyWindowInsetsListener { _, insets ->
      screen.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
      insets
    }
    setContentView(screen)

    decodeThread = HandlerThread("qr-decode").also { it.start() }
    decodeHandler = Handler(decodeThread!!.looper)

    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      PermissionGate.request(this, Manifest.permission.CAMERA, 7)
    } else {
      // The callback is registered only once the permission is held. Otherwise it is registered in
      // onRequestPermissionsResult.
      surface.holder.addCallback(this)
    }
  }

  override fun onResume() {
    super.onResume()
    if (camera == null && !done &&
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    ) {
      // If the surface is not valid yet, surfaceCreated starts the camera later.
      if (surface.holder.surface?.isValid == true) startCamera(surface.holder)
    }
  }

  override fun onPause() {
    super.onPause()
    // Releasing the camera turns the flash off, so the torch state and label are reset to match.
    torchOn = false
    // torch is unset when onCreate returned early at the lock check.
    if (this::torch.isInitialized) torch.text = "Torch"
    stopCamera()
  }

  override fun onDestroy() {
    super.onDestroy()
    // quitSafely lets a decode that is already queued run to the end before the thread stops.
    decodeThread?.quitSafely()
  }

  override fun surfaceCreated(holder: SurfaceHolder) = startCamera(holder)

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  override fun surfaceDestroyed(holder: SurfaceHolder) = stopCamera()

  @Suppress("DEPRECATION")
  private fun startCamera(holder: SurfaceHolder) {
    // Both surfaceCreated and onResume can get here, so this stops a second open. Once a result is
    // taken, the camera is never reopened.
    if (camera != null || done) return
    var opened: Camera? = null
    try {
      val cam = Camera.open()
      opened = cam
      val params = cam.parameters
      // Pick the preview size closest to 1280x720 pixels.
      val size =
          params.supportedPreviewSizes.minByOrNull { kotlin.math.abs(it.width * it.height - 921_600) }
              ?: params.supportedPreviewSizes[0]
      previewW = size.width
      previewH = size.height
      params.setPreviewSize(previewW, previewH)
      if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
        params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
      }
      cam.parameters = params
      // This turns only the on-screen preview. The frame bytes stay in sensor orientation, and QR
      // decoding does not depend on rotation.
      cam.setDisplayOrientation(90)
      cam.setPreviewDisplay(holder)
      cam.setPreviewCallback(this)
      cam.startPreview()
      camera = cam
      torch.visibility = if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) View.VISIBLE else View.GONE
    } catch (e: Exception) {
      // Release a camera that was opened but never kept, so other apps can use it.
      if (camera == null) {
        try {
          opened?.release()
        } catch (_: Exception) {
          // ignored
        }
      }
      // No camera (or one held by another app): say so plainly, never freeze.
      showFallback("The camera could not be opened.")
    }
  }

  @Suppress("DEPRECATION")
  private fun stopCamera() {
    try {
      // Clear the callback first so that no frames are delivered for a camera that is being
      // released.
      camera?.setPreviewCallback(null)
      camera?.stopPreview()
      camera?.release()
    } catch (_: Exception) {
      // ignored
    }
    // Cleared even if release threw, so a later start can open the camera again.
    camera = null
  }

  private fun toggleTorch() {
    val cam = camera ?: return
    try {
      val params = cam.parameters
      torchOn = !torchOn
      params.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
      cam.parameters = params
      torch.text = if (torchOn) "Torch off" else "Torch"
    } catch (_: Exception) {
      torch.visibility = View.GONE
    }
  }

  @Suppress("DEPRECATION")
  override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
    if (data == null || decoding || done) return
    val w = previewW
    val h = previewH
    // The default preview format is NV21, whose first w*h bytes are the luminance plane, which is
    // all the luminance source below reads. For 1280x720 that is 921,600 of the 1,382,400 bytes in
    // a frame; shorter buffers are skipped.
    if (w == 0 || h == 0 || data.size < w * h) return
    // Frames that arrive while a decode is queued or running are dropped, so the shared reader is
    // never used by two decodes at once. The flag is cleared in the finally block on the decode
    // thread.
    decoding = true
    decodeHandler?.post {
      try {
        val source =
            PlanarYUVLuminanceSource(
                data, w, h, 0, 0, w, h, false,
            )
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val result = reader.decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
        // Only one decode runs at a time, so this check and set let at most one result reach
        // onDecoded. The check also skips posting a scan after a paste has already set the flag.
        if (!done) {
          done = true
          val text = result.text
          // onDecoded touches views and finishes the activity, so it has to run on the main
          // thread.
          Handler(Looper.getMainLooper()).post { onDecoded(text) }
        }
      } catch (_: Exception) {
        // no code in this frame: the next one will
      } finally {
        // Reset the reader after every attempt, including failures, so that no state carries over
        // into the next frame.
        reader.reset()
        decoding = false
      }
    }
  }

  private fun onDecoded(text: String) {
    Fx.confirm(overlay)
    overlay.flash()
    // The result reuses the launching intent, so any extras the caller sent come back along with
    // `qr`.
    setResult(RESULT_OK, intent.putExtra("qr", text))
    // The 140 ms delay lets the flash show before the screen closes.
    overlay.postDelayed({ finish() }, 140)
  }

  private fun pasteFromClipboard() {
    val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
    // coerceToText also turns URI and intent clip items into text. A clip with no items reads as
    // empty.
    val text = cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
    if (!text.isNullOrBlank()) {
      // Setting this flag stops a decode that is already in flight from posting a second result.
      done = true
      setResult(RESULT_OK, intent.putExtra("qr", text.toString().trim()))
      finish()
    } else {
      Snack.show(this, "The clipboard is empty. Copy an address first, or go back and type it.")
    }
  }

  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
    // 7 matches the request made in onCreate. An empty grants array (a cancelled request) counts
    // as a denial.
    if (code == 7 && grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) {
      surface.holder.addCallback(this)
      // The surface may already exist before the callback is registered, in which case
      // surfaceCreated never fires for it, so start the camera directly.
      if (surface.holder.surface?.isValid == true) startCamera(surface.holder)
    } else {
      showFallback(getString(R.string.scan_camera_denied))
      PermissionGate.afterDenial(this, Manifest.permission.CAMERA)
    }
  }

  private fun showFallback(body: String) {
    hint.text = body
    // fallback is unset if the camera fails before onCreate gets this far.
    if (this::fallback.isInitialized) fallback.visibility = View.VISIBLE
  }

  /**
   * Example: at density 2.75, dp(16) is 44 px (truncated).
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {

    /** What kind of payload is scanned; `"code"` switches the fallback texts to a code. */
    const val EXTRA_KIND = "kind"

    /** See [authMode]. */
    const val EXTRA_MODE = "scan_mode"

    /** The auth scan mode: the hint and fallback texts come from the auth strings. */
    const val MODE_AUTH = "auth"
  }
}
