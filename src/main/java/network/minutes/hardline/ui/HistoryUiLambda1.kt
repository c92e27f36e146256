/*
 * Packs up to three captured values into one single-argument function object and dispatches on
 * classId to one of thirty handlers across many screens. Each handler receives the captures cast
 * back to their types, plus p1, which may be a View, String, Uri, List, UTXO pick or signed result
 * depending on the case. Several cases read the slots out of order, so callers must place each
 * value in the slot that its case reads, not by argument position alone.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import network.minutes.hardline.abi.AbiType
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.hlp.EvmCall
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SolState
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Sheet

/** Holds the captures of many three-value lambdas; [classId] picks which body runs. */
class HistoryUiLambda1 : (Any?) -> Any? {
  @JvmField val classId: Int
  @JvmField val second: Any?
  @JvmField val first: Any?
  @JvmField val third: Any?

  constructor(activity: Activity, second: Any?, third: Any?, classId: Int) {
    // The activity-first overload stores the Activity in first, exactly as the generic overload
    // below would.
    this.classId = classId
    this.second = second
    first = activity
    this.third = third
  }

  constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
    this.classId = classId
    this.first = first
    this.second = second
    this.third = third
  }

  /**
   * Positions are crossed here: the second argument goes to third and the String goes to second.
   * For example, (a, b, "k", 11) gives first=a, third=b, second="k", which matches case 11, where
   * second is read as the String.
   */
  constructor(first: Any?, third: Any?, second: String, classId: Int) {
    this.classId = classId
    this.first = first
    this.third = third
    this.second = second
  }

  constructor(sheet: Sheet, activity: Activity, key: String) {
    // Fixes classId 18 and stores sheet, activity and key in the slots that case 18 reads.
    classId = 18
    third = sheet
    first = activity
    second = key
  }

  override fun invoke(p1: Any?): Any? {
    // A classId outside 0..28 falls through to SwapCallActivity.onCallUri, and a slot holding the
    // wrong type fails with a ClassCastException at the cast.
    return when (classId) {
      0 -> HistoryUi.onTextRowClick(first as Activity, second as String, third as String, p1 as View)
      1 -> AccountNames.onSaveNameClick(third as EditText, first as Sheet, second as (Any?) -> Any?, p1 as View)
      2 -> AccountSheet.onSheetActionClick(second as Sheet, first as Activity, third as () -> Any?, p1 as View)
      3 -> AssetActivity.onEntryClick(first as AssetActivity, second as String, third as ReceiveCatalog.Entry, p1 as View)
      4 -> AssetPicker.onItemClick(first as Sheet, second as (Any?) -> Any?, third as SendItem, p1 as View)
      5 -> BatchSendActivity.onRowClick(first as Ref.ObjectRef<*>, second as (Any?) -> Any?, third as TextView, p1 as View)
      6 -> BatchSendActivity.onSendClick(first as BatchSendActivity, second as Ref.ObjectRef<*>, third as Ref.ObjectRef<*>, p1 as View)
      7 -> BatchSendActivity.onDialogText(first as Ref.ObjectRef<*>, second as Dialog, third as FormKit, p1 as String)
      8 -> BatteryGuide.onBrandClick(second as Sheet, first as Activity, third as BatteryGuide.Brand, p1 as View)
      9 -> BtcSendActivity.onUtxoPicked(first as BtcSendActivity, second as View, third as TextView, p1 as HwSendBranches.UtxoPick)
      // Passes third before second, so the selection sits in third and the String in second.
      10 -> BtcSendActivity.onCoinsLoaded(first as BtcSendActivity, third as BtcCoinSelect.Selection, second as String, p1 as List<*>)
      11 -> ConfirmSend.onConfirmClick(first as Ref.BooleanRef, third as Ref.ObjectRef<*>, second as String, p1 as View)
      12 -> ConfirmSend.onInputClick(first as Ref.ObjectRef<*>, second as EditText, third as TextView, p1 as View)
      13 -> ContractCallActivity.onAddressText(first as EditText, second as ContractCallActivity, third as TextView, p1 as String)
      14 -> ContractCallActivity.onArgText(first as TextView, second as AbiType, third as Ref.ObjectRef<*>, p1 as String)
      15 -> ContractCallActivity.onCallUri(first as ContractCallActivity, third as EvmCall.Built, second as String, p1 as Uri)
      16 -> DogecoinSendActivity.onUtxoPicked(first as DogecoinSendActivity, second as View, third as TextView, p1 as HwSendBranches.UtxoPick)
      17 -> HistoryActivity.onSheetClick(first as HistoryActivity, second as String, third as Sheet, p1 as View)
      // Reads third first because the fixed-18 constructor above put the Sheet there.
      18 -> HistoryUi.onSheetRowClick(third as Sheet, first as Activity, second as String, p1 as View)
      19 -> HomeActivity.onPrefsClick(first as Prefs, third as HomeActivity, second as String, p1 as View)
      20 -> HomeActivity.onSyncClick(first as SyncKeys, third as HomeActivity, second as String, p1 as View)
      21 -> LitecoinSendActivity.onUtxoPicked(first as LitecoinSendActivity, second as View, third as TextView, p1 as HwSendBranches.UtxoPick)
      22 -> ReceiveActivity.onEntryClick(first as ReceiveActivity, second as String, third as ReceiveCatalog.Entry, p1 as View)
      23 -> ReceivePicker.onEntryClick(first as Sheet, second as (Any?) -> Any?, third as ReceiveCatalog.Entry, p1 as View)
      24 -> SendActivity.onItemPicked(first as SendActivity, second as EditText, third as EditText, p1 as SendItem)
      25 -> SendActivity.onTextResult(first as SendActivity, second as String, third as String, p1 as String)
      // Reads second before first: the String is in second and the activity in first.
      26 -> SmartAccountSendActivity.onSendUri(second as String, first as SmartAccountSendActivity, third as String, p1 as Uri)
      27 -> SolanaSendActivity.onSigned(first as (Any?) -> Any?, second as SolanaSendActivity, third as SolState.Ready, p1 as Sol.Signed)
      28 -> SolanaSendActivity.onTextResult(first as View, second as SolanaSendActivity, third as TextView, p1 as String)
      else -> SwapCallActivity.onCallUri(first as SwapCallActivity, second as String, third as Uri, p1 as Uri)
    }
  }
}
