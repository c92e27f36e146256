/*
 * Packs the captured values of two unrelated callbacks into one function object. Its invoke casts
 * them back and forwards them either to HistoryUi.bindEditSheet or to HwNotes.onDeviceResult. Each
 * constructor fills the shared fields in its own order and fixes classId. So the field that holds
 * a given value depends on which constructor built the object, and invoke must read each field
 * with the cast that matches that constructor.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.hardware.usb.UsbDevice
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.Serializable
import kotlin.jvm.internal.Ref
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.ui.hw.HwNotes
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Sheet

/** Holds the captures of two different lambdas; [classId] picks which body runs. */
class HistoryUiLambda0 : (Any?) -> Any? {
  /**
   * Set only by the constructors: 1 for the device-result form and 0 for the edit-sheet form.
   */
  @JvmField val classId: Int
  @JvmField val activity: Activity
  /**
   * Holds the HwDescriptor in the device form and the first EditText in the edit form; the other
   * generic fields are reused the same way.
   */
  @JvmField val source: Any?
  @JvmField val textView: TextView
  @JvmField val target: View
  @JvmField val extra: Any?
  @JvmField val holder: Any?
  @JvmField val state: Serializable
  @JvmField val owner: Any?
  @JvmField val label: String

  /**
   * Builds the device-result form, whose invoke expects p1 to be a Boolean.
   */
  constructor(
    activity: Activity,
    device: UsbDevice,
    descriptor: HwDescriptor,
    chain: HwChain,
    addr: HwDescriptor.Addr,
    textView: TextView,
    card: Banner.Card,
    label: String,
    button: Button,
  ) {
    classId = 1
    this.activity = activity
    source = descriptor
    this.textView = textView
    target = card
    extra = button
    holder = device
    state = chain
    owner = addr
    this.label = label
  }

  /**
   * Builds the edit-sheet form, whose invoke expects p1 to be the clicked View.
   */
  constructor(
    input: EditText,
    secondInput: EditText,
    label: String,
    textView: TextView,
    activity: Activity,
    flag: Ref.BooleanRef,
    key: String,
    ref: Ref.ObjectRef<*>,
    sheet: Sheet,
  ) {
    classId = 0
    source = input
    target = secondInput
    this.label = label
    this.textView = textView
    this.activity = activity
    holder = flag
    extra = key
    state = ref
    owner = sheet
  }

  override fun invoke(p1: Any?): Any? {
    return when (classId) {
      // Any classId other than 0 takes the device branch, and a p1 of the other form's type fails
      // with a ClassCastException.
      0 -> HistoryUi.bindEditSheet(
        source as EditText,
        target as EditText,
        label,
        textView,
        activity,
        holder as Ref.BooleanRef,
        extra as String,
        state as Ref.ObjectRef<*>,
        owner as Sheet,
        p1 as View,
      )
      else -> HwNotes.onDeviceResult(
        activity,
        source as HwDescriptor,
        textView,
        target as Banner.Card,
        extra as Button,
        holder as UsbDevice,
        state as HwChain,
        owner as HwDescriptor.Addr,
        label,
        p1 as Boolean,
      )
    }
  }
}
