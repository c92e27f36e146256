package network.minutes.hardline.ui.hw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwCopy
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwLink
import network.minutes.hardline.hw.HwPaths
import network.minutes.hardline.hw.HwQr
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.hw.HwVendors
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.qr.QrDevice
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.HomeActivity
import network.minutes.hardline.ui.LockGuard
import network.minutes.hardline.ui.Page
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Connects a hardware wallet, one screen at a time.
 *
 * Entry modes:
 *  - MODE_NEW:     a fresh wallet — ends with a name sheet.
 *  - MODE_ACCOUNT: another account for the already-open wallet — no name step,
 *                  networks only, descriptor updated in place.
 *  - MODE_NETWORK: one chain added to every account of the already-open wallet.
 *
 * Screens:
 *  WAY      — USB or QR.
 *  PLUG     — waiting for a USB device.
 *  PICK     — more than one device plugged in.
 *  ALLOW    — our explanation before the OS USB permission dialog.
 *  CHECK    — the address shown here as well as on the device.
 *  NETWORKS — tap-to-read each further chain.
 *  NAME     — only for MODE_NEW.
 */
class HwConnectActivity : Activity() {

    companion object {
        /** Start onboarding fresh — a new wallet. */
        const val MODE_NEW = "new"

        /** Add another account to the already-open wallet. */
        const val MODE_ACCOUNT = "account"

        /** Add a single network to every existing account (MODE_NETWORK). */
        const val MODE_NETWORK = "network"

        const val EXTRA_MODE = "hw_mode"
        const val EXTRA_CHAIN = "hw_chain"

        /** Order in which the further networks are listed. */
        private val ORDER = listOf(
            HwChain.BTC, HwChain.SOL, HwChain.XRP, HwChain.ADA, HwChain.DOGE,
            HwChain.TRX, HwChain.LTC, HwChain.BCH, HwChain.XLM, HwChain.XTZ,
        )

        /** Networks that may stay unread. */
        private val OPTIONAL = setOf(HwChain.XLM, HwChain.XTZ, HwChain.BCH)

        /** Start the flow in MODE_ACCOUNT — adds a new account to the open wallet. */
        fun addAccount(a: Activity) {
            a.startActivity(
                Intent(a, HwConnectActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_ACCOUNT),
            )
        }

        /** Start the flow in MODE_NETWORK — adds a single chain to every account. */
        fun addNetwork(a: Activity, chain: HwChain) {
            a.startActivity(
                Intent(a, HwConnectActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_NETWORK)
                    .putExtra(EXTRA_CHAIN, chain.key)
            )
        }

        /** Either a USB host or a camera is enough for one of the two connect paths. */
        fun available(c: Context) =
            HwLink.usbHostAvailable(c) || c.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Polling reposts itself on the main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var body: LinearLayout

    // ── state ───────────────────────────────────────────────────────────────

    /** Set before any screen runs. Defaults to MODE_NEW if the extra is absent. */
    private var mode: String = MODE_NEW

    private var device: UsbDevice? = null
    private var vendor = ""
    private var model = ""
    private var signer: HardwareSigner? = null

    /**
     * Derivation index for the account being connected.
     * 0 unless MODE_ACCOUNT, where it is one past the highest existing index.
     */
    private var index: Long = 0L

    /**
     * Insertion order is kept, so the descriptor lists chains in the order they were read.
     */
    private val read = LinkedHashMap<HwChain, HwDescriptor.Addr>()
    private val skipped = HashSet<HwChain>()

    private var statusLine: android.widget.TextView? = null
    private var polling = false

    /** Moves on when a chain is skipped; worker results from before that are dropped. */
    @Volatile private var readGen = 0

    // QR-only: filed with the new wallet.
    private var qrDevice: String? = null
    private var qrFingerprint: Long? = null

    /** Route on MODE_NETWORK: walk every account for [chain] by index. */
    private fun addNetworkToAllAccounts(chain: HwChain) {
        val h = Session.hw ?: return finish()
        val s = signer ?: return finish()
        val addr = read[chain] ?: return finish()   // must have been read/confirmed on device

        worker({
            // In MODE_NETWORK, index stays 0, so the account with index 0 reuses the address that
            // readChain just confirmed. Every other account is asked on the device at its own
            // index. With accounts 0, 1 and 2, that means two further device prompts.
            h.accounts.map { account ->
                val addrForAccount = if (account.index == index) {
                    // Already read for the current index — reuse.
                    addr
                } else {
                    val p = HwPaths.path(chain, account.index, h.scheme, h.vendor)
                    val a = try {
                        s.showAddress(chain.core, HdPath(p))
                    } catch (e: Exception) {
                        // A failing optional chain leaves that account without the address. Any
                        // other failure aborts the whole map, so nothing is saved.
                        if (chain in OPTIONAL) null else throw e
                    }
                    if (a != null) HwDescriptor.Addr(chain, HwPaths.text(p), a.address, pubHex(a))
                    else null
                }
                if (addrForAccount != null) account.copy(addrs = account.addrs + (chain to addrForAccount))
                else account
            }
        }, chain) { accts ->
            val updated = h.copy(
                accounts = accts,
                signable = h.signable.toMutableSet().also { it.add(chain) }.toSet(),
            )
            Wallets.updateHardware(this, Wallets.active(this), updated.toJson())
            Accounts.openHardware(this)
            finish()
        }
    }

    // ── transitions ─────────────────────────────────────────────────────────

    /** Explain the connection, then ask the OS for USB permission and open the signer. */
    private fun allow(d: UsbDevice) {
        device = d
        // A signer from an earlier attempt still holds the device; release it so it can open again.
        signer?.let { HwLink.release(it) }; signer = null
        vendor = HwLink.vendorOf(d)!!
        reset()
        Page.section(this, body, getString(R.string.hw_c_allow_t))
        Page.para(this, body, getString(R.string.hw_c_allow_b, dev()))

        Page.para(this, body, getString(R.string.hw_c_looking), Tok.TEXT, 18)
        // Takes the row Page.para just added, so this must follow that call directly. HwPrompts
        // and the waiting text write into it later.
        statusLine = body.getChildAt(body.childCount - 1) as? android.widget.TextView

        HwLink.requestPermission(this, d) { ok ->
            if (!ok) return@requestPermission failure(HwFailure(HwFailure.Kind.PERMISSION)) { plug() }
            // Device prompts from the signer are shown in the status row while it opens.
            worker({ HwLink.openSigner(this, d, HwPrompts(this, vendor) { statusLine?.text = it }) }) { s ->
                signer = s; model = s.modelName
                if (mode == MODE_NETWORK) {
                    // A missing or unknown chain key ends the flow without reading anything.
                    val chain = HwChain.ofKey(intent.getStringExtra(EXTRA_CHAIN) ?: "")
                        ?: return@worker finish()
                    readChain(chain) { addNetworkToAllAccounts(chain) }
                } else {
                    // Base pass: EVM first; further chains are offered on the networks screen.
                    readChain(HwChain.EVM) { networks() }
                }
            }
        }
    }

    private fun chainName(c: HwChain) = when (c) {
        HwChain.EVM  -> "Ethereum and EVM networks"
        HwChain.BTC  -> "Bitcoin"
        HwChain.LTC  -> "Litecoin"
        HwChain.DOGE -> "Dogecoin"
        HwChain.SOL  -> "Solana"
        HwChain.XRP  -> "XRP"
        HwChain.TRX  -> "Tron"
        HwChain.ADA  -> "Cardano"
        HwChain.XLM  -> "Stellar"
        HwChain.XTZ  -> "Tezos"
        HwChain.BCH  -> "Bitcoin Cash"
    }

    /** The vendor's label once known; otherwise every supported vendor, joined with "or". */
    private fun dev(): String =
        if (vendor.isEmpty())
            HwVendors.names().joinToString(separator = " or ")
        else
            HwVendor.label(vendor)

    // ── screens ─────────────────────────────────────────────────────────────

    private fun failure(f: HwFailure, retry: () -> Unit) {
        reset()
        val copy = HwCopy.of(this, f, vendor, false)
        val (what, safe) = HwCopy.splitSafety(copy.body)
        Kit.add(body, Banner.Card(this), 8).set(
            HwCopy.kind(f), copy.title, what, safe,
            if (HwVendor.isQr(vendor)) R.drawable.ic_scan else R.drawable.ic_usb,
        )
        val foot = foot()
        Kit.add(foot, Kit.primary(this, copy.action) {
            // Only a "try again" action retries; any other action closes the flow.
            if (copy.action == getString(R.string.hw_try_again)) retry() else finish()
        }, 20, 0)
        Kit.add(foot, Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { finish() }, 4, 0)
    }

    /** The action area at the end of the body, padded to the page margins. */
    private fun foot(): LinearLayout {
        val f = Kit.col(this).apply {
            setPadding(Tok.dp(this@HwConnectActivity, 20), 0, Tok.dp(this@HwConnectActivity, 20), 0)
        }
        body.addView(f, Kit.matchWrap(0, this))
        return f
    }

    /** The name sheet for a new wallet; Done files it under the typed name. */
    private fun name() {
        val sheet = Sheet(this, getString(R.string.hw_c_name_t))
        val nameField = sheet.padded(Kit.field(this, getString(R.string.hw_c_name_hint)).apply {
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            contentDescription = getString(R.string.hw_c_name_t)
        }, 4)
        sheet.note(getString(R.string.hw_c_name_b, HwVendor.label(vendor)), top = 8)
        // The sheet is dismissed before sealing, which may start HomeActivity and finish this one.
        sheet.foot(Kit.primary(this, getString(R.string.hw_c_done)) { sheet.dismiss(); seal(nameField.text.toString()) }, 16)
        sheet.foot(Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { sheet.dismiss() }, top = 4, bottomPad = 48)
        sheet.show()
        nameField.requestFocus()
    }

    private fun networks() {
        reset()
        Page.section(this, body, getString(R.string.hw_c_networks_t))
        Page.para(this, body, getString(R.string.hw_c_networks_b, dev()))

        val s = signer
        val rows = ArrayList<View>()

        // EVM was read first, so it is listed as ready rather than offered.
        rows += Kit.kvRow(this, chainName(HwChain.EVM), getString(R.string.hw_c_net_ready))

        // MODE_ACCOUNT: only offer the chains the wallet already has.
        val offeredChains: List<HwChain> =
            if (mode == MODE_ACCOUNT) ORDER.filter { Session.hw!!.has(it) }
            else ORDER

        for (chain in offeredChains) {
            val supported = offered(s, chain)
            rows += when {
                !supported -> Kit.kvRow(this, chainName(chain), getString(R.string.hw_c_net_unsupported), valueColor = Tok.DIM)
                read.containsKey(chain) -> Kit.kvRow(this, chainName(chain), getString(R.string.hw_c_net_ready))
                else -> Kit.settingsRow(this, null, chainName(chain),
                    if (chain in skipped) getString(R.string.hw_c_net_skipped) else null,
                ) {
                    readChain(chain) { networks() }
                }
            }
        }

        Kit.addGroup(body, Kit.groupList(this, rows, pad = 16), 8)

        val foot = foot()
        // In MODE_ACCOUNT, Done waits until every offered non-optional chain is read.
        Kit.add(foot, Kit.primary(this, getString(
            if (mode == MODE_NEW) R.string.hw_c_continue else R.string.hw_c_done,
        )) { if (mode == MODE_NEW) name() else saveAccount() }.apply {
            // Skipped chains still count as unread here. For example, a wallet with BTC, SOL and
            // XLM, where BTC has been read, SOL is unsupported and XLM is optional, enables Done.
            // Skipping BTC instead keeps it disabled.
            if (mode == MODE_ACCOUNT) isEnabled = offeredChains.none { c ->
                c !in read && offered(s, c) && c !in OPTIONAL
            }
        }, 20, 0)
    }

    /** Whether this signer serves the chain at all. */
    private fun offered(s: HardwareSigner?, chain: HwChain): Boolean =
        s != null && chain.core in s.supportedChains()

    /** More than one device plugged in: let the user choose. */
    private fun pick(devices: List<UsbDevice>) {
        reset()
        Page.section(this, body, getString(R.string.hw_c_pick_t))
        Page.para(this, body, getString(R.string.hw_c_pick_b))
        val rows = devices.map { d ->
            Kit.settingsRow(this, R.drawable.ic_usb,
                d.productName ?: HwVendor.label(HwLink.vendorOf(d)!!),
            ) { allow(d) }
        }
        Kit.addGroup(body, Kit.groupList(this, rows, pad = 56), 8)
    }

    private fun plug() {
        reset()
        Page.section(this, body, getString(R.string.hw_c_plug_t))
        Page.para(this, body, getString(R.string.hw_c_plug_b))
        Page.para(this, body, getString(R.string.hw_c_ships), topDp = 10)
        Page.para(this, body, getString(R.string.hw_c_usb_only), topDp = 10)
        Page.para(this, body, getString(R.string.hw_c_looking), Tok.TEXT, 18)
        val foot = foot()
        Kit.add(foot, Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { finish() }, 16, 0)

        if (!HwLink.usbHostAvailable(this))
            // Without USB host support there is nothing to poll, and the retry closes the flow.
            return failure(HwFailure(HwFailure.Kind.NO_USB_HOST)) { finish() }
        polling = true
        poll()
    }

    /**
     * Scan the bus every second until a device shows up.
     *
     * Outside MODE_NEW only a device from the open wallet's vendor counts.
     */
    private fun poll() {
        // Every screen change away from PLUG clears polling, and onDestroy does too. Without this,
        // the delayed posts would keep rescanning after leaving.
        if (!polling || isFinishing) return
        val found = HwLink.find(this).let { devs ->
            if (mode != MODE_NEW) devs.filter { HwLink.vendorOf(it) == vendor }
            else devs
        }
        if (found.isEmpty()) {
            main.postDelayed({ poll() }, 1_000)
            return
        }

        // If none of the found devices can be driven, the first one's vendor names it on the
        // failure card. Retry clears vendor so dev() lists every vendor again.
        val buildable = found.any { HwVendors.supported(HwLink.vendorOf(it)!!) }
        when {
            !buildable -> { polling = false
                vendor = HwLink.vendorOf(found[0])!!
                failure(HwFailure(HwFailure.Kind.VENDOR_NOT_YET)) { vendor = ""; plug() } }
            // Polling stops before any transition so the pending post does not reopen a screen.
            found.size == 1 -> { polling = false; allow(found[0]) }
            else -> { polling = false; pick(found) }   // a hub, or two devices at once
        }
    }

    /** Public key as hex without the 0x prefix, or empty when the device gave none. */
    private fun pubHex(a: HwAccount): String =
        a.publicKey?.let { Hlp.toHex(it).removePrefix("0x") } ?: ""

    // ── QR-only path ────────────────────────────────────────────────────────

    private fun qrPick() {
        reset()
        Page.section(this, body, getString(R.string.hw_q_pick_t))
        Page.para(this, body, getString(R.string.hw_q_camera_only))
        val rows = HwQr.OFFERED.map { d ->
            Kit.settingsRow(this, null, d.modelName,
                getString(
                    if (d == QrDevice.KEYSTONE_3_PRO) R.string.hw_q_keystone_v
                    else R.string.hw_q_btc_only_v,
                ),
            ) { qrHow(d) }
        }
        Kit.addGroup(body, Kit.groupList(this, rows, pad = 16), 8)
        val foot = foot()
        Kit.add(foot, Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { finish() }, 16, 0)
    }

    private fun qrHow(d: QrDevice) {
        vendor = HwQr.vendorOf(d); model = d.modelName
        reset()
        Page.section(this, body, getString(R.string.hw_q_how_t))
        Page.para(this, body, getString(when (vendor) {
            "passport" -> R.string.hw_q_how_passport
            "jade"     -> R.string.hw_q_how_jade
            else       -> R.string.hw_q_how_keystone
        }))
        Page.para(this, body, getString(R.string.hw_q_camera_only), topDp = 10)
        val foot = foot()
        Kit.add(foot, Kit.primary(this, getString(R.string.hw_q_scan)) { qrScan(d) }, 20, 0)
        Kit.add(foot, Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { finish() }, 4, 0)
    }

    private fun qrScan(d: QrDevice) {
        worker({
            val s = HwQr.connect(d, HwQrStepActivity.bridge(this))
            val fp = s.masterFingerprint
            // QR accounts are always read at index 0.
            Triple(HwQr.accounts(s, d, 0L), fp, s)
        }) { (accts, fp, _) ->
            if (accts.isEmpty() || (HwChain.EVM !in accts && HwChain.BTC !in accts))
                return@worker failure(HwFailure(HwFailure.Kind.INVALID_DATA, "no usable accounts")) { qrHow(d) }

            // A rescan replaces everything read before rather than merging.
            read.clear(); read.putAll(accts)
            qrFingerprint = fp; qrDevice = d.name
            reset()
            Page.section(this, body, getString(R.string.hw_c_networks_t))
            Page.para(this, body, getString(R.string.hw_q_found, HwVendor.label(vendor)))
            val rows = accts.map { (c, pa) ->
                Kit.kvRow(this, chainName(c), pa.address, mono = true)
            }
            Kit.addGroup(body, Kit.groupList(this, rows, pad = 16), 8)
            val foot = foot()
            Kit.add(foot, Kit.primary(this, getString(R.string.hw_c_continue)) { name() }, 20, 0)
        }
    }

    /** Files the new wallet under [name], makes it active and goes home. */
    private fun seal(name: String) {
        // EVM is preferred as the native address. A USB connect always reads EVM first, and the QR
        // path rejects results with neither EVM nor BTC, so the early return is not reached from
        // either flow.
        val native = read[HwChain.EVM] ?: read[HwChain.BTC] ?: return
        val d = HwDescriptor(
            1,
            vendor = vendor, model = model,
            scheme = schemeFor(),
            binding = native.address.lowercase(),
            signable = read.keys.toSet(),
            accounts = listOf(HwDescriptor.Account(0L, read.toMap())),
            connectedAt = System.currentTimeMillis() / 1000L,
            qrDevice = qrDevice, masterFingerprint = qrFingerprint,
        )
        val id = Wallets.addHardware(this, vendor, d.toJson(), name)
        Wallets.setActive(this, id)
        // The wallet is already filed and active at this point. If it cannot be opened, only a
        // message is shown and the screen stays.
        if (!Accounts.openHardware(this))
            return Snack.show(this, getString(R.string.wallet_unreadable))
        Snack.show(this, getString(R.string.hw_c_added, Wallets.displayName(this, id)))
        // CLEAR_TOP brings an existing HomeActivity forward and drops the activities above it.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun showCheck(chain: HwChain, address: String) {
        reset()
        Page.section(this, body, getString(R.string.hw_c_check_t, dev()))
        Page.para(this, body, getString(R.string.hw_c_check_b, dev()))

        Kit.addGroup(body, Kit.groupList(this, listOf(
            Kit.kvRow(this, chainName(chain), address, mono = true),
        ), pad = 16), 10)

        Page.para(this, body, getString(R.string.hw_c_check_match, dev()), Tok.TEXT, 14)
        statusLine = body.getChildAt(body.childCount - 1) as? android.widget.TextView
    }

    private fun way() {
        reset()
        Page.section(this, body, getString(R.string.hw_c_way_t))

        val rows = listOf(
            Kit.settingsRow(this, R.drawable.ic_usb,
                getString(R.string.hw_c_way_usb),
                getString(R.string.hw_c_way_usb_v),
            ) { plug() },
            Kit.settingsRow(this, R.drawable.ic_scan,
                getString(R.string.hw_c_way_qr),
                getString(R.string.hw_c_way_qr_v),
            ) { qrPick() },
        )
        Kit.addGroup(body, Kit.groupList(this, rows, pad = 56), 8)

        Page.para(this, body, getString(R.string.hw_c_usb_only), topDp = 14)

        val foot = foot()
        Kit.add(foot, Kit.textButton(this, getString(R.string.hw_c_cancel), color = Tok.MUTED) { finish() }, 16, 0)
    }

    private fun saveAccount() {
        val h = Session.hw ?: return finish()
        // An account is only saved once EVM has been read, which the base pass always attempts
        // first.
        if (!read.containsKey(HwChain.EVM)) return finish()

        val updated = h.withAccount(HwDescriptor.Account(index, read.toMap()))

        Wallets.updateHardware(this, Wallets.active(this), updated.toJson())
        // The stored maximum never goes down. Saving index 2 after a maximum of 5 keeps 5.
        Prefs.setMaxIndex(this, maxOf(Prefs.maxIndex(this), index))
        // The new account becomes the selected one.
        Prefs.setAccountIndex(this, index)
        Accounts.openHardware(this)
        finish()
    }

    // ── machinery ───────────────────────────────────────────────────────────

    /**
     * Derivation scheme: outside MODE_NEW the already-open descriptor's scheme,
     * TELRPC otherwise or when none is set.
     */
    private fun schemeFor(): HwPaths.Scheme =
        Session.hw?.takeUnless { mode == MODE_NEW }?.scheme ?: HwPaths.Scheme.TELRPC

    /**
     * Reads one chain: first silently, then once more with the address shown on
     * the device. Both must agree before it is stored and [onSaved] runs.
     */
    private fun readChain(chain: HwChain, onSaved: () -> Unit) {
        val s = signer ?: return plug()
        reset()
        // The path depends on chain, index, scheme and vendor. The same path is used for both
        // reads below.
        val path = HwPaths.path(chain, index, schemeFor(), vendor)

        // A Ledger needs the chain's own app open; name it.
        if (vendor == "ledger") {
            val coin = HwVendor.ledgerApp(chain)
            Page.section(this, body, getString(R.string.hw_c_open_app_t, coin))
            Page.para(this, body, getString(R.string.hw_c_open_app_b,
                if (chain == HwChain.EVM) "Ethereum" else coin))
            Page.para(this, body, getString(R.string.hw_c_waiting_app, coin), Tok.TEXT, 18)
            statusLine = body.getChildAt(body.childCount - 1) as? android.widget.TextView
            // Any chain but EVM can be skipped from here.
            if (chain != HwChain.EVM) Kit.add(foot(),
                Kit.textButton(this, getString(R.string.hw_c_skip_chain, chainName(chain)),
                    color = Tok.MUTED) {
                    // Skipping only changes the row's label. The chain stays unread and can be
                    // tapped again.
                    readGen++; skipped += chain; networks()
                }, 16, 0)
        } else {
            Page.para(this, body, getString(R.string.hw_s_waiting, dev()), Tok.TEXT, 18)
            statusLine = body.getChildAt(body.childCount - 1) as? android.widget.TextView
        }

        // The silent read comes first, and its address goes on the check screen before the device
        // shows its own. The user can then compare the two while the second call waits on the
        // device.
        worker({ silentRead(s, chain, HdPath(path)) }, chain) { first ->
            showCheck(chain, first.address)
            worker({ s.showAddress(chain.core, HdPath(path)) }, chain) { second ->
                if (second.address != first.address)
                    return@worker failure(HwFailure(HwFailure.Kind.BAD_SIGNATURE)) { readChain(chain, onSaved) }
                read[chain] = HwDescriptor.Addr(chain, HwPaths.text(path),
                    second.address, pubHex(second))
                Fx.confirmTone()
                onSaved()
            }
        }
    }

    /**
     * Reads the account without showing it on the device. On a Ledger whose
     * chain app is not open yet, retries every 800 ms for up to two minutes.
     */
    private fun silentRead(s: HardwareSigner, chain: HwChain, path: HdPath): HwAccount {
        val deadline = System.currentTimeMillis() + 120_000
        val gen = readGen
        while (true) {
            try {
                return s.getAccounts(chain.core, listOf(path)).first()
            } catch (e: HardwareWalletException) {
                val appNotReady = e is HardwareWalletException.AppNotOpen ||
                    e is HardwareWalletException.WrongApp ||
                    e is HardwareWalletException.UnsupportedChain
                // Only a Ledger whose chain app is not ready yet is retried. Any other error, or
                // any error once the two-minute deadline has passed or the chain was skipped,
                // reaches the worker and becomes a failure. This runs on the worker thread, so the
                // sleep never blocks the UI. At 800 ms per try that is roughly 150 attempts.
                if (vendor != "ledger" || !appNotReady || System.currentTimeMillis() > deadline ||
                    gen != readGen) throw e
                Thread.sleep(800L)
            }
        }
    }

    /**
     * Child 0 is kept and every other view is removed. Each screen rebuilds on top of it.
     */
    private fun reset() { body.removeViews(1, body.childCount - 1) }

    /**
     * Run a signer call off the main thread and continue with [then] back on it.
     * A failing call becomes an [HwFailure] and lands on the failure screen,
     * whose retry goes back to PLUG, or to the QR list for a QR device.
     */
    private fun <T> worker(work: () -> T, chain: HwChain? = null, then: (T) -> Unit) {
        val gen = readGen
        Thread {
            val r = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(HwFailure.from(e, chain, vendor))
            }
            runOnUiThread {
                if (isFinishing || gen != readGen) {
                    (r.getOrNull() as? HardwareSigner)?.let { HwLink.release(it) }
                    return@runOnUiThread
                }
                // A result that arrives after finish(), or after a chain was skipped, is dropped
                // (an opened signer in it is released), so no screen is built on a closing
                // activity. The cast holds because every error is wrapped by
                // HwFailure.from in the catch above.
                r.fold({ then(it) }) { failure(it as HwFailure) { if (HwVendor.isQr(vendor)) qrPick() else plug() } }
            }
        }.start()
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // When the lock guard bounces, no mode, body or screen is set up.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps addresses out of screenshots and the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )

        // An intent without the extra is treated as a new wallet.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_NEW

        // MODE_ACCOUNT and MODE_NETWORK require an open hardware wallet.
        if (mode != MODE_NEW && !Session.isHardware()) return finish()

        body = Page.build(this, getString(R.string.hw_c_title))

        if (mode == MODE_ACCOUNT) {
            // Next consecutive index — never a gap.
            index = Session.hw!!.accounts.maxOf { it.index } + 1L
        }

        // Outside MODE_NEW, vendor and model come from the open session.
        if (mode != MODE_NEW) {
            vendor = Session.hw!!.vendor
            model  = Session.hw!!.model
        }

        val hasHost   = HwLink.usbHostAvailable(this)
        val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        // An open QR wallet has nothing to connect here.
        if (mode != MODE_NEW && HwVendor.isQr(vendor)) return finish()

        // New wallet: go straight to the right transport.
        // Otherwise: go straight to USB.
        when {
            // A device with only USB host support skips the choice and goes to PLUG, and one with
            // only a camera goes to the QR list.
            mode == MODE_NEW && hasHost && !hasCamera -> plug()
            mode == MODE_NEW && !hasHost && hasCamera -> qrPick()
            // With both transports, or with neither, the choice screen is shown.
            mode == MODE_NEW -> way()              // both or neither
            else -> plug()
        }
    }

    override fun onDestroy() {
        // Stops the poll loop before the activity goes away, then releases the signer if one was
        // opened.
        polling = false
        signer?.let { HwLink.release(it) }
        super.onDestroy()
    }
}
