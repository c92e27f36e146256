/*
 * Shows the details of one saved hardware wallet. It reads a wallet id from the launching intent,
 * loads the stored JSON for that id from Vault and parses it into an HwDescriptor. It then builds
 * device, networks and addresses sections, followed by two notes. Actions that need the device
 * (adding a network, checking an address) appear only when Session.hw has the same binding as the
 * saved wallet.
 */
package network.minutes.hardline.ui.hw

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date
import network.minutes.hardline.R
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.AccountNames
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.Page
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet

// Details of a saved hardware wallet: device, networks and addresses.
class HwWalletActivity : Activity() {
    private lateinit var body: LinearLayout

    /**
     * Uses AccountNames only while this wallet's device is the live session. Otherwise index 0
     * gets the short main label and other indexes are shown one-based, so index 2 becomes
     * account_n with 3.
     */
    private fun label(d: HwDescriptor, i: Long): String =
        if (Session.hw?.binding == d.binding) AccountNames.label(this, i)
        else if (i == 0L) getString(R.string.account_main_short)
        else getString(R.string.account_n, i + 1)

    private fun name(chain: HwChain) = when (chain) {
        HwChain.EVM -> "Ethereum and EVM networks"
        HwChain.BTC -> "Bitcoin"
        HwChain.LTC -> "Litecoin"
        HwChain.DOGE -> "Dogecoin"
        HwChain.BCH -> "Bitcoin Cash"
        HwChain.SOL -> "Solana"
        HwChain.XRP -> "XRP"
        HwChain.XTZ -> "Tezos"
        HwChain.TRX -> "Tron"
        HwChain.ADA -> "Cardano"
        HwChain.XLM -> "Stellar"
    }

    // Lets the user pick a network the device can sign for but the wallet does not have yet.
    private fun addNetwork(d: HwDescriptor) {
        // Lists chains the wallet lacks but the vendor may sign. Each row dismisses the sheet
        // before handing the chosen chain to HwConnectActivity.
        val missing = HwChain.values().filter { !d.has(it) && it.vendorMaySign(d.vendor) }
        val sheet = Sheet(this, getString(R.string.hw_d_add_network))
        Kit.addGroup(sheet.body,
            Kit.groupList(this, missing.map { chain ->
                Kit.settingsRow(this, null, name(chain)) {
                    sheet.dismiss()
                    HwConnectActivity.addNetwork(this, chain)
                }
            }, 16), topDp = 4)
        sheet.show()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // When LockGuard bounces the user, nothing else in onCreate runs.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the addresses on this screen out of screenshots and the recents
        // thumbnail.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // A missing extra gives -1. Either a null load or a parse failure (turned into null by
        // runCatching) ends in finish().
        val id = intent.getIntExtra(HwWalletActivity.EXTRA_ID, -1)
        val d = Vault.loadHardware(this, id)?.let { runCatching { HwDescriptor.fromJson(it) }.getOrNull() }
        if (d == null) { finish(); return }
        val vendor = d.vendorLabel

        body = Page.build(this, Wallets.displayName(this, id))

        Page.section(this, body, getString(R.string.hw_d_device))
        Kit.addGroup(body, Kit.groupList(this, listOf(
            Kit.kvRow(this, getString(R.string.hw_d_model), "$vendor ${d.model}"),
            Kit.kvRow(this, getString(R.string.hw_d_connected), DateFormat.getDateInstance().format(Date(d.connectedAt * 1000))),
            Kit.kvRow(this, getString(R.string.hw_d_keys), getString(R.string.hw_d_keys_v, vendor)),
            Kit.kvRow(this, getString(R.string.hw_d_words), getString(R.string.hw_d_words_v, vendor)),
        ), 16), 0)

        Page.section(this, body, getString(R.string.hw_d_networks))
        val nets = mutableListOf<View>()
        // Walks the chains in enum order so the rows keep a fixed order. The value is the ready
        // text only for chains the descriptor can sign with, and empty otherwise.
        for (chain in HwChain.values()) if (d.has(chain)) {
            nets.add(Kit.kvRow(this, name(chain),
                if (d.canSign(chain)) getString(R.string.hw_c_net_ready) else ""))
        }
        // Add a network from the live device.
        if (Session.hw?.binding == d.binding && !HwVendor.isQr(d.vendor) &&
            HwChain.values().any { !d.has(it) && it.vendorMaySign(d.vendor) }) {
            nets.add(Kit.settingsRow(this, R.drawable.ic_plus,
                getString(R.string.hw_d_add_network)) { addNetwork(d) })
        }
        Kit.addGroup(body, Kit.groupList(this, nets, 16), 0)

        // Addresses per account and network.
        Page.section(this, body, getString(R.string.hw_d_paths))
        val rows = mutableListOf<View>()
        // Adds one row for each account and chain pair, labelled by account and network name, with
        // the address as its value.
        for (acct in d.accounts) for ((chain, a) in acct.addrs) {
            rows.add(Kit.kvRow(this, "${label(d, acct.index)} · ${name(chain)}", a.address, true))
        }
        if (Session.hw?.binding == d.binding) {
            // Check an address on the connected device.
            rows.add(Kit.settingsRow(this, R.drawable.ic_usb,
                getString(R.string.hw_d_check_address, vendor)) {
                // Checks on EVM when the wallet has it, and falls back to BTC otherwise.
                HwNotes.checkAddress(this,
                    if (d.has(HwChain.EVM)) HwChain.EVM else HwChain.BTC)
            })
        }
        Kit.addGroup(body, Kit.groupList(this, rows, 16), 0)

        Page.para(this, body, getString(R.string.hw_d_note), topDp = 16)
        Page.para(this, body, getString(R.string.hw_help_genuine), topDp = 10)
    }

    companion object {
        /**
         * Intent extra key holding the wallet id read in onCreate.
         */
        const val EXTRA_ID = "hw_id"
    }
}
