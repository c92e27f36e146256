/*
 * Turns a one-argument function call into a call to a handler on one of many screen classes, so a
 * single class can serve as a click, text, result or signer callback. The four captured values sit
 * in arg0 to arg3, and classId is fixed when the object is built. Each invoke casts those fields
 * and the incoming argument to the types its branch expects, then passes them in the handler's own
 * parameter order. The secondary constructors take values in a natural order and store them in the
 * slots one particular branch reads. The handler's return value is handed back unchanged.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import network.minutes.hardline.abi.AbiType
import network.minutes.hardline.batch.BatchNetworks
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.XrpState
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.Sheet

// One callback class shared by many screens; classId picks the target and how the captured values are passed on.
class HistoryUiLambda2(
    @JvmField val arg0: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    /**
     * Generic entry for any classId. The first value goes to arg0 and may be an Activity or a
     * View, since both implement KeyEvent.Callback. o and o1 are swapped, so o lands in arg2 and
     * o1 in arg1, and callers must order them to match the chosen branch.
     */
    constructor(i: Int, callback: KeyEvent.Callback?, o: Any?, o1: Any?, o2: Any?) :
        this(callback, o1, o, o2, i)

    constructor(activity: Activity?, w: Wallets.W?, sheet: Sheet?, function: Function0<*>?) :
        this(w, activity, function, sheet, 3)

    constructor(layout: LinearLayout?, activity: ContractCallActivity?, text: EditText?, view: TextView?) :
        this(text, layout, activity, view, 9)

    constructor(list: ArrayList<*>?, text: EditText?, layout: LinearLayout?, layout1: LinearLayout?) :
        this(text, list, layout, layout1, 12)

    constructor(activity: ContractCallActivity?, sheet: Sheet?, text: EditText?, view: TextView?) :
        this(text, activity, view, sheet, 11)

    constructor(lambda: PayeeUiLambda2?, sheet: Sheet?, activity: Activity?, function: Function0<*>?) :
        this(lambda, activity, function, sheet, 8)

    /**
     * Fixes classId to 22, which no branch names, so invoke reaches the else branch. The Long is
     * boxed into arg3 and the string moved to arg2, which is where that branch reads them.
     */
    constructor(activity: XrpSendActivity?, state: XrpState.XrpSendState?, l: Long?, s: String?) :
        this(activity, state, s, l, 22)

    /**
     * Branch 19 stores s1 in arg0 and s in arg2, but the handler receives them back as s then s1,
     * so the pair keeps its order from end to end.
     */
    constructor(sheet: Sheet?, s: String?, s1: String?, activity: SettingsActivity?) :
        this(s1, activity, s, sheet, 19)

    /**
     * Every cast uses as with a non-null type, so a null or wrongly typed slot or argument throws
     * before any handler runs. What o holds depends on the branch: a View for clicks, a Uri for
     * results, a String for text, or a Map, SendItem, HardwareSigner or List.
     */
    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val sheet = arg3 as Sheet
                val view = o as View
                val activity = arg1 as Activity
                val s = arg2 as String
                return HistoryUi.onTextEntryClick(arg0 as EditText, activity, s, sheet, view)
            }
            1 -> {
                val map = o as Map<*, *>
                val activity = arg1 as CreditLinkActivity
                val target = arg2 as CreditLinkActivity.Target
                return CreditLinkActivity.onPendingResult(arg0 as CreditLink.Pending, activity,
                    target, arg3 as HwDescriptor, map)
            }
            2 -> {
                val view = o as View
                val activity = arg0 as CreditLinkActivity
                // The View goes second here, between the target and the list, rather than last as
                // in most click branches.
                return CreditLinkActivity.onSignWithKeyClick(arg1 as CreditLinkActivity.Target,
                    view, arg2 as List<*>, arg3 as Ada.XPrv, activity)
            }
            3 -> {
                val view = o as View
                return AccountSheet.onWalletClick(arg1 as Activity, arg0 as Wallets.W,
                    arg3 as Sheet, arg2 as Function0<*>, view)
            }
            4 -> {
                val uri = o as Uri
                return AcctSendActivity.onSignedUriResult(arg0 as AcctSendActivity, arg1 as Uri,
                    arg2 as Uri, arg3 as AcctChains.Signed, uri)
            }
            5 -> {
                val view = arg3 as TextView
                val s = o as String
                // Two TextViews are captured, with arg2 passed third and arg3 fourth. The
                // ObjectRef in arg0 is a box whose element any holder of the same box can read or
                // replace.
                return BatchSendActivity.onNetValueChanged(arg0 as Ref.ObjectRef<*>,
                    arg1 as BatchNetworks.Net, arg2 as TextView, view, s)
            }
            6 -> {
                val item = o as SendItem
                val ref = arg1 as Ref.ObjectRef<*>
                val ref1 = arg2 as Ref.ObjectRef<*>
                return BatchSendActivity.onSendItem(arg0 as BatchSendActivity, ref, ref1,
                    arg3 as Ref.ObjectRef<*>, item)
            }
            7 -> {
                val uri = o as Uri
                return BchSendActivity.onSignedUriResult(arg0 as BchSendActivity, arg1 as Uri,
                    arg2 as Uri, arg3 as Bch.Signed, uri)
            }
            8 -> {
                val function = arg2 as Function0<*>
                val view = o as View
                return ConfirmSend.onConfirmClick(arg0 as PayeeUiLambda2,
                    arg3 as Sheet, arg1 as Activity, function, view)
            }
            9 -> {
                val s = o as String
                val activity = arg2 as ContractCallActivity
                val text = arg0 as EditText
                return ContractCallActivity.onFieldTextChanged(arg1 as LinearLayout, activity,
                    text, arg3 as TextView, s)
            }
            10 -> {
                val view = o as View
                val activity = arg0 as ContractCallActivity
                val list = arg2 as ArrayList<*>
                return ContractCallActivity.onArrayClick(activity, arg1 as AbiType.Array,
                    list, arg3 as LinearLayout, view)
            }
            11 -> {
                val view = o as View
                return ContractCallActivity.onSheetTextClick(arg1 as ContractCallActivity,
                    arg3 as Sheet, arg0 as EditText, arg2 as TextView, view)
            }
            12 -> {
                val layout = arg3 as LinearLayout
                val view = o as View
                return ContractCallActivity.onListItemClick(arg1 as ArrayList<*>, arg0 as EditText,
                    arg2 as LinearLayout, layout, view)
            }
            13 -> {
                val uri = o as Uri
                // arg2 is passed before arg1, so the string and the record reach the handler in
                // the reverse of their slot order.
                return EvmSpeedUpActivity.onReplaceUriResult(arg0 as EvmSpeedUpActivity,
                    arg2 as String, arg1 as EvmSendBook.Rec, arg3 as EvmReplace.Tx, uri)
            }
            14 -> {
                val evm = arg3 as SendItem.HwEvm
                val signer = o as HardwareSigner
                return EvmSpeedUpActivity.onHardwareSigner(arg0 as HwDescriptor, arg1 as SendItem,
                    arg2 as EvmSpeedUpActivity, evm, signer)
            }
            15 -> {
                val list = arg3 as List<*>
                val s = o as String
                val activity = arg0 as HomeActivity
                val list1 = arg2 as ArrayList<*>
                // The layout comes from arg1 and the lists from arg2 then arg3, with the filter
                // text from o passed last.
                return HomeActivity.onTextFilter(activity, arg1 as LinearLayout, list1,
                    list, s)
            }
            16 -> {
                val uri = o as Uri
                return MidnightSendActivity.onSignedUriResult(arg0 as MidnightSendActivity,
                    arg1 as Uri, arg2 as Uri, arg3 as Midnight.Signed, uri)
            }
            17 -> {
                val sheet = arg3 as Sheet
                val view = o as View
                val text = arg0 as EditText
                val activity = arg1 as Activity
                return NanoPending.onTextEntryClick(text, arg2 as TextView, activity, sheet,
                    view)
            }
            18 -> {
                val uri = o as Uri
                return NanoSendActivity.onSignedUriResult(arg0 as NanoSendActivity, arg1 as Uri,
                    arg2 as Uri, arg3 as Nano.Signed, uri)
            }
            19 -> {
                val activity = arg1 as SettingsActivity
                val view = o as View
                return SettingsActivity.onSheetOptionClick(arg3 as Sheet, arg2 as String,
                    arg0 as String, activity, view)
            }
            20 -> {
                val uri = o as Uri
                return SolanaSendActivity.onSignedUriResult(arg0 as SolanaSendActivity,
                    arg1 as Uri, arg2 as Uri, arg3 as Sol.Signed, uri)
            }
            21 -> {
                val s = arg3 as String
                val uri = o as Uri
                // As in branch 13, the string from arg2 comes before the SendItem from arg1, and
                // the incoming Uri goes last.
                return TopUpActivity.onTopUpUriResult(arg0 as TopUpActivity, arg2 as String,
                    arg1 as SendItem, s, uri)
            }
            else -> {
                // Reached by classId 22 from the XrpSendActivity constructor, and by any id not
                // listed above, such as 23. The Long from arg3 is passed ahead of the string from
                // arg2.
                val list = o as List<*>
                return XrpSendActivity.onListResult(arg0 as XrpSendActivity,
                    arg1 as XrpState.XrpSendState, arg3 as Long, arg2 as String, list)
            }
        }
    }
}
