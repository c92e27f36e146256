package network.minutes.hardline.ui.hw

import android.app.Activity
import network.minutes.hardline.R
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwSign
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Sheet

/**
 * XLM/XTZ hardware signing. The vendor matrix is enforced by [HwSign.acctRefusal];
 * this file shows the refusal sheet or the confirm sheet and hands the bytes to the callback.
 */
object AcctHw {

    fun address(chain: AcctChains.Chain, index: Long): String? {
        val hw = hw(chain) ?: return null
        val h = Session.hw ?: return null
        return h.address(hw, index)
    }

    /** Whether the session's hardware device can sign for [chain] at the current index. */
    fun canSign(chain: AcctChains.Chain): Boolean {
        val h = Session.hw ?: return false
        val hw = hw(chain) ?: return false
        val s = h.addr(hw, Session.index) ?: return false
        // All three checks must pass. The public key must be 64 hex chars, which is 32 bytes.
        return h.canSign(hw) && hw.vendorMaySign(h.vendor) && s.pubkeyHex.length == 64
    }

    /** 32-byte public key, or null when the stored hex is missing or not 64 chars long. */
    fun publicKey(chain: AcctChains.Chain, index: Long): ByteArray? {
        val hw = hw(chain) ?: return null
        val h = Session.hw ?: return null
        val pub = h.addr(hw, index)?.pubkeyHex ?: return null
        if (pub.length != 64) return null
        return Hlp.hex(pub)
    }

    fun sign(activity: Activity, unsigned: AcctChains.Unsigned, done: (ByteArray) -> Unit) {
        // Chains other than XLM and XTZ return here without showing any sheet, and done is never
        // called.
        val chain = hw(unsigned.chain) ?: return
        // The refusal check runs before the confirm sheet, so a refused transaction never reaches
        // the device. The error sheet ends the flow without calling done.
        refusal(activity, unsigned)?.let { (title, body) ->
            Sheet.info(activity, title, body, activity.getString(R.string.hw_acct_go_back), Banner.Kind.ERROR)
            return
        }
        HwConfirmSheet(activity, chain, { s: HardwareSigner ->
            val h: HwDescriptor = Session.hw!!
            HwSign.acct(s, h, Session.index, unsigned)
        }, done).show()
    }

    /** Preflight check without UI; returns the refusal's title and body, or null when signing is allowed. */
    fun refusal(activity: Activity, unsigned: AcctChains.Unsigned): Pair<String, String>? {
        // With no device in the session there is nothing to refuse, so this returns null.
        val h = Session.hw ?: return null
        val vendor = HwVendor.label(h.vendor)
        val code = HwSign.acctRefusal(h.vendor, unsigned) ?: return null
        // This when has no else branch, so adding an AcctRefusal value will not compile until it
        // gets a body string here.
        val body = when (code) {
            HwSign.AcctRefusal.VENDOR -> activity.getString(R.string.hw_acct_vendor_b, vendor)
            HwSign.AcctRefusal.TREZOR_XLM_NO_TIME -> activity.getString(R.string.hw_acct_xlm_time_b)
            HwSign.AcctRefusal.TREZOR_XLM_MEMO_ID -> activity.getString(R.string.hw_acct_xlm_memo_b)
            HwSign.AcctRefusal.TREZOR_XTZ_REVEAL -> activity.getString(R.string.hw_acct_xtz_reveal_b)
        }
        return activity.getString(R.string.hw_acct_no_t, vendor) to body
    }

    /**
     * Unmapped chains give null, so address, publicKey and canSign report nothing for them.
     */
    private fun hw(chain: AcctChains.Chain): HwChain? = when (chain) {
        AcctChains.Chain.XLM -> HwChain.XLM
        AcctChains.Chain.XTZ -> HwChain.XTZ
        else -> null
    }
}
