/*
 * Bridges the hardware layer's blocking callbacks to sheets shown on the activity's UI thread.
 * Each request method builds its sheet inside ask, which posts the sheet to the UI thread and
 * parks the caller on a latch until a button or a dismissal calls done. Pairing codes are answered
 * with a Boolean, passphrases with a typed or on-device answer, and PIN entry with a string of
 * keypad positions. onConfirmOnDevice only reports status text and never blocks. Every exit path
 * clears the entered secret from its field or buffer before the answer is passed on.
 */
package network.minutes.hardline.ui.hw

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import network.minutes.hardline.R
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.PassphraseAnswer
import network.minutes.hardline.hw.core.PinKind
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

/**
 * Answers the hardware layer's synchronous prompts with a sheet each. Every prompt is shown on
 * the UI thread while the calling thread blocks for the answer; cancelling or dismissing a sheet
 * answers a safe default (false or null).
 */
class HwPrompts(
  private val a: Activity,
  /** Which vendor is asking; BitBox02 gets its own on-device wording. */
  private val vendor: String,
  private val onStatus: (String) -> Unit,
) : HwUi {

  /**
   * Only the exact string bitbox02 selects the BitBox wording. Any other vendor string, including
   * one in different case, falls back to the generic texts.
   */
  private val bitbox get() = vendor == "bitbox02"

  /**
   * Runs [show] on the UI thread and blocks the calling thread until it answers. Only the first
   * answer counts. If the activity is finishing, nothing is shown and the answer is null.
   */
  private fun <T> ask(show: (done: (T?) -> Unit) -> Unit): T? {
    // Holds the answer across threads. It is typed Any? so one helper serves every T, and it is
    // cast back on return.
    val out = AtomicReference<Any?>(null)
    val latch = CountDownLatch(1)
    // Buttons and the dismiss listener can both fire for one sheet, so this flag lets only the
    // first call to done set the answer. Later calls are ignored.
    val finished = AtomicBoolean(false)
    a.runOnUiThread {
      // A finishing activity shows no sheet, so the latch is released at once and out stays null.
      // Callers turn that null into false or null.
      if (a.isFinishing) {
        latch.countDown()
        return@runOnUiThread
      }
      show { answer ->
        if (finished.compareAndSet(false, true)) {
          out.set(answer)
          latch.countDown()
        }
      }
    }
    // Waits until done or the finishing check counts the latch down. There is no timeout, so a
    // sheet nobody answers keeps the calling thread waiting.
    latch.await()
    @Suppress("UNCHECKED_CAST")
    return out.get() as T?
  }

  /**
   * The elvis operator turns the null from a finishing activity into a rejection.
   */
  override fun confirmPairingCode(vendor: HwVendor, code: String): Boolean =
    ask<Boolean> { done ->
      val sheet = Sheet(a, a.getString(R.string.hw_p_pair_t))
      sheet.note(a.getString(R.string.hw_p_pair_b), top = 0)
      sheet.note(code, Tok.Type.MONO, Tok.TEXT, 14)
      sheet.note(a.getString(R.string.hw_p_pair_then), top = 10)
      sheet.foot(
        Kit.primary(a, a.getString(R.string.hw_p_pair_yes)) {
          sheet.dismiss()
          done(true)
        },
        top = 16,
      )
      sheet.foot(
        Kit.textButton(a, a.getString(R.string.hw_p_pair_no), Tok.MUTED) {
          sheet.dismiss()
          done(false)
        },
        top = 4,
        bottomPad = 48,
      )
      // Dismissing the sheet without pressing a button counts as rejecting the pairing. If a
      // button already answered, ask drops this late false.
      sheet.onDismiss { done(false) }
      sheet.show()
    } ?: false

  override fun onConfirmOnDevice(what: HwPrompt) {
    val text =
      when (what) {
        HwPrompt.PIN_ON_DEVICE -> a.getString(if (bitbox) R.string.hw_p_pin_device_bb else R.string.hw_p_pin_device)
        HwPrompt.PASSPHRASE_ON_DEVICE -> a.getString(R.string.hw_p_pass_device)
        HwPrompt.ADDRESS -> a.getString(if (bitbox) R.string.hw_p_address_bb else R.string.hw_p_address)
        HwPrompt.TRANSACTION -> a.getString(if (bitbox) R.string.hw_p_tx_bb else R.string.hw_p_tx)
        HwPrompt.OTHER -> a.getString(if (bitbox) R.string.hw_p_other_bb else R.string.hw_p_other)
      }
    // Status text reaches onStatus on the UI thread, and this method returns without waiting,
    // unlike the sheet prompts.
    a.runOnUiThread { onStatus(text) }
  }

  override fun requestPassphrase(onDevice: Boolean): PassphraseAnswer? {
    // When the device takes the passphrase itself, no sheet is shown and the calling thread is not
    // blocked.
    if (onDevice) return PassphraseAnswer.OnDevice
    return ask<PassphraseAnswer> { done ->
      val sheet = Sheet(a, a.getString(R.string.hw_p_pass_t))
      sheet.note(a.getString(R.string.hw_p_pass_b), top = 0)
      val input = sheet.padded(
        Kit.field(a, "").apply {
          isSingleLine = true
          inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
          imeOptions = imeOptions or 0x01000000 // no personalized learning by the keyboard
        },
        topMargin = 10,
      ) as EditText
      sheet.foot(
        Kit.primary(a, a.getString(R.string.hw_c_continue)) {
          // The text is read before the next line clears the field, so the typed value still
          // reaches done.
          val answer = input.text.toString()
          input.setText("") // clear the field before the sheet goes
          sheet.dismiss()
          done(PassphraseAnswer.Typed(answer))
        },
        top = 16,
      )
      sheet.foot(
        Kit.textButton(a, a.getString(R.string.hw_s_cancel), Tok.MUTED) {
          input.setText("")
          sheet.dismiss()
          done(null)
        },
        top = 4,
        bottomPad = 48,
      )
      sheet.onDismiss {
        input.setText("")
        done(null)
      }
      sheet.show()
      input.requestFocus()
    }
  }

  override fun requestPinMatrix(kind: PinKind): String? =
    ask<String> { done ->
      val sheet = Sheet(a, a.getString(R.string.hw_p_matrix_t))
      sheet.note(a.getString(R.string.hw_p_matrix_b), top = 0)
      // The PIN is held as keypad positions and only ever shown as dots.
      val pin = StringBuilder()
      // Starts empty and shows one bullet for each position entered so far.
      val dots = sheet.note("", Tok.Type.BODY_L, Tok.TEXT, 10)

      // Blank keys laid out like a numeric keypad; each one stands for its position.
      val grid = GridLayout(a).apply {
        columnCount = 3
        rowCount = 3
      }
      // The list fills the 3 by 3 grid row by row, so the top row carries 7, 8, 9 and the bottom
      // row 1, 2, 3. Pressing the top-left key appends 7.
      listOf("7", "8", "9", "4", "5", "6", "1", "2", "3").forEach { cell ->
        grid.addView(
          Kit.secondary(a, "") {
            // Entry is capped at 9 positions. Further presses are ignored and the dots stay at 9.
            if (pin.length < 9) {
              pin.append(cell)
              dots.text = "\u2022".repeat(pin.length)
            }
          }.apply {
            // The keys have blank text, so only this description tells accessibility services
            // which position a key stands for.
            contentDescription = "${a.getString(R.string.hw_p_matrix_key)}, position $cell"
          },
          GridLayout.LayoutParams().apply {
            width = Tok.dp(a, 84)
            height = Tok.dp(a, 64)
            setMargins(rim, rim, rim, rim)
          },
        )
      }
      ((sheet.padded(grid, topMargin = 12) as GridLayout).layoutParams as LinearLayout.LayoutParams).gravity =
        Gravity.CENTER_HORIZONTAL

      sheet.padded(
        Kit.textButton(a, "Delete last", Tok.TEXT) {
          if (pin.isNotEmpty()) {
            // Removes the last position. For example, 753 becomes 75, and two dots remain.
            pin.setLength(pin.length - 1)
            dots.text = "\u2022".repeat(pin.length)
          }
        }.apply { gravity = Gravity.CENTER },
        topMargin = 4,
        h = 48,
      )
      sheet.foot(
        Kit.primary(a, a.getString(R.string.hw_c_continue)) {
          val answer = pin.toString()
          pin.setLength(0)
          sheet.dismiss()
          // An empty entry is reported as null, the same as cancelling.
          done(answer.ifEmpty { null })
        },
        top = 16,
      )
      sheet.foot(
        Kit.textButton(a, a.getString(R.string.hw_s_cancel), Tok.MUTED) {
          pin.setLength(0)
          sheet.dismiss()
          done(null)
        },
        top = 4,
        bottomPad = 48,
      )
      sheet.onDismiss {
        pin.setLength(0)
        done(null)
      }
      sheet.show()
    }

  /**
   * Recomputed on each read. It gives 4dp of margin on every side of each key.
   */
  private val rim get() = Tok.dp(a, 4)

}
