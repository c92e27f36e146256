/*
 * Holds five captured values and a branch number, like the four-slot variant. On invoke it casts
 * them along with the single argument and passes them to a handler on a screen or picker class.
 * The secondary constructors place values in the slots their branch reads. The argument is a View
 * for clicks, a String for text results, a HardwareSigner, or a signed link.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.LinkedHashMap

import kotlin.Pair
import kotlin.jvm.internal.Ref

import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.kit.Sheet

import org.json.JSONObject

// One callback class shared by many screens; classId picks the target and how the captured values are passed on.
class HistoryUiLambda6(
    @JvmField val arg0: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val arg4: Any?,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    /**
     * Fits branches 5 and 8, which read the sheet from arg0, the activity from arg1 and a layout
     * from arg2. o fills arg3 and must be an EditText or a Pair, depending on classId.
     */
    constructor(activity: Activity?, sheet: Sheet?, layout: LinearLayout?, o: Any?,
            function: Function1<*, *>?, i: Int) :
        this(sheet, activity, layout, o, function, i)

    /**
     * Unlike the constructor above, this one puts the layout in arg3 and the string in arg2.
     * classId 9 has no branch of its own and falls to else.
     */
    constructor(activity: Activity?, sheet: Sheet?, layout: LinearLayout?, s: String?,
            function: Function1<*, *>?) :
        this(sheet, activity, s, layout, function, 9)

    /**
     * The sheet moves to arg0 and the activity to arg4, which are the slots branch 4 reads.
     */
    constructor(r: AddressBook.R?, text: EditText?, view: TextView?,
            activity: AddressBookActivity?, sheet: Sheet?) :
        this(sheet, r, text, view, activity, 4)

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val json = arg4 as JSONObject
                val view = o as View
                val sheet = arg0 as Sheet
                val activity = arg1 as Activity
                val s = arg3 as String
                return HistoryUi.onEntryFieldClick(sheet, activity, arg2 as String, s, json,
                    view)
            }
            1 -> {
                val activity = arg4 as CreditLinkActivity
                val signer = o as HardwareSigner
                val map = arg3 as LinkedHashMap<*, *>
                // arg3 is cast to LinkedHashMap, so any other Map class throws, and the signer
                // from o goes last, after the activity.
                return CreditLinkActivity.onHardwareSigner(arg0 as CreditLink.Pending,
                    arg1 as HwDescriptor, arg2 as CreditLinkActivity.Target, map, activity, signer)
            }
            2 -> {
                val info = arg4 as ReceiveActivity.AskInfo
                val view = o as View
                return ReceiveActivity.onAskClick(arg0 as ReceiveActivity,
                    arg1 as ReceiveCatalog.Entry, arg2 as String, arg3 as String, info, view)
            }
            3 -> {
                val ref = arg4 as Ref.ObjectRef<*>
                val s = o as String
                return AddressBookActivity.onTextResult(arg0 as EditText,
                    arg1 as AddressBookActivity, arg2 as Ref.ObjectRef<*>, arg3 as LinearLayout, ref, s)
            }
            4 -> {
                val sheet = arg0 as Sheet
                val view = o as View
                val r = arg1 as AddressBook.R
                val activity = arg4 as AddressBookActivity
                return AddressBookActivity.onRecordSaveClick(r, arg2 as EditText, arg3 as TextView,
                    activity, sheet, view)
            }
            5 -> {
                val function = arg4 as Function1<*, *>
                val view = o as View
                return AssetPicker.onPickerClick(arg1 as Activity, arg0 as Sheet,
                    arg2 as LinearLayout, arg3 as EditText, function, view)
            }
            6 -> {
                val ref = arg4 as Ref.ObjectRef<*>
                val s = o as String
                val activity = arg0 as BatchSendActivity
                val ref1 = arg2 as Ref.ObjectRef<*>
                val ref2 = arg3 as Ref.ObjectRef<*>
                // The ObjectRef from arg4 is passed just before the text, and any write to a box's
                // element is seen by every holder of that box.
                return BatchSendActivity.onTextResult(activity, arg1 as TextView, ref1,
                    ref2, ref, s)
            }
            7 -> {
                val descriptor = arg4 as HwDescriptor
                val signed = o as CreditLink.Signed
                val activity = arg0 as CreditLinkActivity
                val pending = arg1 as CreditLink.Pending
                val ref = arg3 as Ref.BooleanRef
                // The BooleanRef in arg3 is a shared mutable flag box, and the signed link from o
                // is passed last.
                return CreditLinkActivity.onLinkSigned(activity, pending,
                    arg2 as SyncKeys.Entry, ref, descriptor, signed)
            }
            8 -> {
                val function = arg4 as Function1<*, *>
                val view = o as View
                val activity = arg1 as Activity
                val sheet = arg0 as Sheet
                val pair = arg3 as Pair<*, *>
                return ReceivePicker.onPickerClick(activity, sheet, arg2 as LinearLayout,
                    pair, function, view)
            }
            else -> {
                val function = arg4 as Function1<*, *>
                val s = o as String
                val activity = arg1 as Activity
                val sheet = arg0 as Sheet
                val s1 = arg2 as String
                // Reached by classId 9 and any other unlisted id. arg3 must be a LinearLayout and
                // arg2 a String.
                return RecipientPicker.onTextResult(activity, sheet, arg3 as LinearLayout,
                    s1, function, s)
            }
        }
    }
}
