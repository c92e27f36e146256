/*
 * Builds, signs and shows a credit link code that ties the signed-in billing address to the same
 * account's addresses on other chains. onCreate shows an existing code for the address, or gathers
 * the addresses on a worker thread and shows a confirm page. Signing uses the session key after a
 * PIN check, or a hardware wallet through HwConfirmSheet. The result goes into CreditLink.last and
 * LinkCheck and is shown as a QR code and as text by showCode. The same page can offer other
 * accounts (Target) of the seed or of stored hardware wallets, which are derived off the UI thread
 * and signed through linkedAway. Each page is drawn into the single body layout after reset()
 * clears it, and signOut, adaKey and tronNoted carry state from one page or callback to the next.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.CrossLink
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.RequestAuth
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwCreditLink
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwFailure
import network.minutes.hardline.hw.HwVendor
import network.minutes.hardline.hw.HwVendors
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.store.Vault
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.hw.HwConfirmSheet
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CreditLinkActivity : Activity() {
    /**
     * The page container returned by Page.build; reset() keeps its first child and every page adds
     * the rest.
     */
    private lateinit var body: LinearLayout
    /**
     * Set by the switch on the confirm page and read by flags() when the K1 part is built, so the
     * choice counts only if made before pressing sign; it is never reset while the activity lives.
     */
    private var signOut = false
    // Whether the Ledger TRON warning has already been confirmed.
    private var tronNoted = false
    // Cardano payment key of the signed-in account, set by collect().
    @Volatile private var adaKey: Ada.XPrv? = null

    /** The stored mnemonic's entropy for Cardano keys, or null. */
    private fun adaEntropy(): ByteArray? = try {
        val mn = Vault.loadMnemonic(this)
        // The BIP39 English word list is read from the raw resource on each call; a missing
        // mnemonic gives null, and any exception while parsing also gives null through the
        // surrounding try.
        mn?.let { Ada.entropyFromMnemonic(it, resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()) }
    } catch (_: Exception) { null }

    /** The Cardano payment key of account [index] from the stored mnemonic, or null. */
    private fun adaKeyAt(index: Long): Ada.XPrv? = try {
        val mn = Vault.loadMnemonic(this)
        // The same derivation collect() does for Session.index, but for any account index;
        // showTarget uses it for seed targets only.
        mn?.let { Ada.paymentKey(Ada.entropyFromMnemonic(it,
            resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()),
            0, index) }
    } catch (_: Exception) { null }

    /** One label/address row; the address is not selectable. */
    private fun addrRow(label: String, value: String): View = Kit.col(this).apply {
        // 12dp above and below, 20dp at each side (set on the next line).
        val p = Tok.dp(this@CreditLinkActivity, 12)
        setPadding(Tok.dp(this@CreditLinkActivity, 20), p, Tok.dp(this@CreditLinkActivity, 20), p)
        addView(Kit.text(this@CreditLinkActivity, label, Tok.Type.BODY_S, Tok.MUTED))
        addView(Kit.text(this@CreditLinkActivity, value, Tok.Type.MONO_S, Tok.TEXT)
            .apply { setTextIsSelectable(false) }, Kit.matchWrap(2, this@CreditLinkActivity))
        // Label and address are joined so accessibility services read the row as one item.
        contentDescription = "$label, $value"
    }

    /** The addresses to link for the signed-in account: one per tag from the receive
     *  catalog, skipping blank ones and the billing address itself, ordered by the
     *  tag table. */
    private fun collect(): List<CreditLink.Item> {
        // A hardware wallet's addresses come from its descriptor.
        Session.hw?.let { hw ->
            return HwCreditLink.items(hw, Session.index)
        }
        // Runs on the worker thread started in onCreate; any failure leaves the key null, and null
        // is what CreditLink.sign then receives.
        val adaKey = try {
            Vault.loadMnemonic(this)?.let {
                Ada.paymentKey(Ada.entropyFromMnemonic(it,
                    resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()),
                    0, Session.index) }
        } catch (_: Exception) { null }
        // Kept in the @Volatile field because it is written here on the worker thread and read
        // later on the UI thread by showConfirmSign.
        this.adaKey = adaKey
        // onCreate starts this thread only after checking that the address is not null;
        // lowercasing makes the later match case-insensitive, so "0xAbC" equals "0xabc".
        val mine = Session.address!!.lowercase()
        val out = mutableListOf<CreditLink.Item>()
        for (e in ReceiveCatalog.entries(this)) {
            // Catalog entries whose ticker has no tag in CreditLink.TAGS are dropped.
            val tag = CreditLink.TAGS[e.ticker] ?: continue
            // The first entry for a tag wins; when two tickers map to one tag, only the first
            // gives an item.
            if (out.any { it.tag == tag }) continue
            // An entry whose address throws is skipped rather than failing the whole list.
            val addr = try { e.addr(this) } catch (_: Exception) { continue }
            if (addr.isBlank() || addr == "-") continue
            if (addr.lowercase() == mine) continue
            out += CreditLink.Item(tag, e.name, CreditLink.entryOf(tag, addr))
        }
        // Each tag in out came from TAGS, so indexOf never returns -1: an item whose tag sits at
        // position 0 in TAGS sorts before one at position 2, whatever the catalog order was.
        val order = CreditLink.TAGS.values.toList()
        return out.sortedBy { order.indexOf(it.tag) }
    }

    /** The time 23 hours after signing, said as today or tomorrow at a local time. */
    private fun expiry(s: CreditLink.Signed): String {
        // s.time is in seconds: adding 82800 s (23 h) and multiplying by 1000 gives milliseconds.
        // Signed at 10:00, until is 09:00 the next day (tomorrow); signed at 00:30, it is 23:30
        // the same day (today).
        val until = Date((s.time + 23 * 3600) * 1000)
        val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        // Both instants are formatted as yyyyMMdd in the default time zone; equal strings mean the
        // same calendar day, and Locale.ROOT keeps the digits fixed.
        val today = dayFmt.format(until) == dayFmt.format(Date(s.time * 1000))
        // The clock text uses the short time style of the default locale.
        val clock = DateFormat.getTimeInstance(DateFormat.SHORT).format(until)
        return getString(if (today) R.string.link_today_at else R.string.link_tomorrow_at, clock)
    }

    /** The flags field: "r" when signing out was chosen, else "0". */
    private fun flags(): String = if (signOut) "r" else "0"

    /** The grid's public key, built in. */
    private fun gridPub(): ByteArray =
        Hlp.hex("03da3a1ecb41f03e064b700e8e083f6c14341701b27f1ee71d4bf94026b93b59f0")

    /**
     * Draws the confirm page for the signed-in account: intro, billing row, list of entries,
     * sign-out switch, sign and cancel buttons, then either a hardware note or the other-accounts
     * section.
     */
    private fun showConfirm(entries: List<CreditLink.Item>) {
        reset()
        Page.para(this, body, getString(R.string.link_intro), topDp = 4)
        Page.section(this, body, getString(R.string.link_billing_title))
        Kit.addGroup(body, Kit.groupList(this,
            listOf(addrRow(getString(R.string.link_billing_label), Session.address!!)), 16), 0)
        Page.section(this, body, getString(R.string.link_list_title, entries.size))
        // With no entries the list becomes a note, and the sign button below is disabled.
        if (entries.isEmpty()) {
            Page.para(this, body, getString(R.string.link_none))
        } else {
            Kit.addGroup(body, Kit.groupList(this, entries.map { addrRow(it.chain, it.address) }, 16), 0)
        }

        Page.para(this, body, getString(R.string.link_what), topDp = 16)

        Page.section(this, body, getString(R.string.a20_protect_title))
        Kit.addGroup(body, Kit.groupList(this, listOf(
            Kit.switchRow(this, null, getString(R.string.a20_signout_title),
                getString(R.string.a20_signout_sub), signOut) { _: Switch, on: Boolean -> signOut = on }
        ), 16), 0)
        Page.para(this, body, getString(R.string.a20_protect_body), topDp = 8)

        body.addView(Kit.col(this).apply {
            setPadding(Tok.dp(this@CreditLinkActivity, 20), 0, Tok.dp(this@CreditLinkActivity, 20), 0)
            // The button is passed on so the software path can disable it after the PIN check.
            val go = Kit.primary(this@CreditLinkActivity, getString(R.string.link_sign)) { btn -> showConfirmSign(btn, entries) }
            go.isEnabled = entries.isNotEmpty()
            Kit.add(this, go, topDp = 20)
            Kit.add(this, Kit.textButton(this@CreditLinkActivity, getString(R.string.cancel), Tok.MUTED) {
                showConfirmDone() }, topDp = 4)
        }, Kit.matchWrap(0, this))

        // A hardware session only gets a note about phrase wallets; moreSection is not drawn for
        // it.
        if (Session.isHardware() && Wallets.phraseWallets(this).isNotEmpty())
            Page.para(this, body, getString(R.string.l38_hw_other), topDp = 16)

        // Other accounts are offered only to a phrase session whose seed is in memory, which
        // showTarget needs for derivation.
        if (!Session.isHardware() && Session.seed != null) moreSection()
    }

    /** Other accounts that can be linked to this billing address, one row each. */
    private fun moreSection() {
        // Any failure in targets() becomes an empty list, and then the section is left out
        // entirely.
        val rows = try { targets() } catch (_: Exception) { emptyList() }
        if (rows.isEmpty()) return
        Page.section(this, body, getString(R.string.l38_more_title))
        Page.para(this, body, getString(R.string.l38_more_body))
        Kit.addGroup(body, Kit.groupList(this, rows.map { t ->
            val icon = t.hw?.let { if (HwVendor.isQr(it.vendor)) R.drawable.ic_scan else R.drawable.ic_usb }
            Kit.settingsRow(this, icon, t.label, null,
                onClick = { showTarget(t) })
        }, 16), 8)
    }

    private fun showConfirmDone() { finish() }

    private fun showConfirmSign(btn: View, entries: List<CreditLink.Item>) {
        // The hardware path goes straight to hwSign without PinCheck.
        if (Session.isHardware()) { hwSign(entries); return }
        PinCheck.beforeSend(this) {
            // Disabled inside the PIN callback so a second tap cannot sign a second time before
            // showCode replaces the page.
            btn.isEnabled = false
            // Seconds since the epoch; the same value goes into the signature and the K1 part, and
            // expiry() counts from it.
            val time = System.currentTimeMillis() / 1000
            val signed = CreditLink.sign(Session.priv(), entries, time,
                Session.seed, Session.index, adaKey)
            // K1 is built after the signature and may be null; copy keeps every other field of the
            // signed result.
            val k1 = wordsK1(time)
            val withK1 = signed.copy(k1 = k1)
            CreditLink.last = withK1
            // All items are recorded against the billing address, since the session key signs
            // every one of them.
            LinkCheck.record(this, withK1.billing, withK1.items)
            Fx.confirmTone()
            showCode(withK1)
        }
    }

    /** The K1 part for a phrase wallet, or null when it could not be built or committed. */
    private fun wordsK1(time: Long): String? = try {
        // The order matters: prepareForLink gives the key and device that buildK1 seals, and
        // commitLink runs last, so the code carries K1 only when the commit returned true.
        val billing = Session.address!!
        val pending = SyncKeys.prepareForLink(this, billing, time)
        val code = RequestAuth.buildK1(Session.priv(), gridPub(),
            pending.key, pending.device, flags(), time,
            SyncKeys.ephemeral(), SyncKeys.iv())
        // Any exception above, including from prepare or build, also yields null.
        if (SyncKeys.commitLink(this, billing, pending)) code else null
    } catch (_: Exception) { null }

    /** Signs the credit link on the session's hardware wallet. */
    private fun hwSign(entries: List<CreditLink.Item>) {
        // Without a hardware descriptor in the session, nothing happens.
        val d = Session.hw ?: return
        if (!d.has(HwChain.EVM)) {
            // No EVM address on this wallet: say so above the actions and stop.
            noteAboveActions(getString(R.string.hw_l_btc_only, d.vendorLabel), 12, "btc_only")
            return
        }
        // The branch is taken only for a Ledger whose TRON address at the session index is one of
        // the entries being linked.
        if (d.vendor == "ledger" && d.addr(HwChain.TRX, Session.index)?.address
                .let { tron -> tron != null && entries.any { it.address == tron } }) {
            // A Ledger asked to prove its TRON address: confirm once before signing.
            if (!tronNoted) {
                // Set in onYes so that its second call to hwSign skips this branch and
                // signs.
                Sheet.confirm(this,
                    getString(R.string.hw_l_tron_blind_t),
                    getString(R.string.hw_l_tron_blind_b, d.vendorLabel),
                    getString(R.string.hw_l_tron_blind_go), cancel = getString(R.string.cancel),
                    onYes = { tronNoted = true; hwSign(entries) })
                return
            }
        }
        // Cleared so that the next sign press asks about TRON again.
        tronNoted = false
        val time = System.currentTimeMillis() / 1000
        // The prepared link supplies billing, time, items and message; the proofs and the billing
        // signature below all use the same p.
        val p = CreditLink.prepare(Session.address!!, entries, time)
        val idx = Session.index
        // Prepared before the device sheet opens but committed only in onSigned, and only when a K1
        // came back.
        val pending = SyncKeys.prepareForLink(this, p.billing, p.time)
        // The billing is passed without its "0x" prefix; if sealing throws, ureq is null and the
        // job below skips the K1 signature.
        val ureq = try { RequestAuth.PendingK1(p.billing.removePrefix("0x"), pending.device,
            flags(), p.time,
            RequestAuth.seal(gridPub(), pending.key, p.billing, pending.device,
                flags(), p.time, SyncKeys.ephemeral(), SyncKeys.iv())) } catch (_: Exception) { null }
        // A one-slot array so the device callback inside job can set the flag and onSigned can read
        // it later.
        val blind = booleanArrayOf(false)

        // The job runs with the connected device and returns the signed link; onSigned gets that
        // result.
        HwConfirmSheet(this, HwChain.EVM,
            job = { hw: HardwareSigner ->
                val billing = HwCreditLink.billing(hw, d, idx, p)
                val proofs = HashMap<String, String>()
                for ((chain, tag) in HwCreditLink.TAG) {
                    val address = d.addr(chain, idx)?.address ?: continue
                    val entry = CreditLink.entryOf(tag, address) ?: continue
                    if (p.items.none { it.address == entry }) continue
                    // A proof that fails to verify leaves its item unproven. onSigned then adds a
                    // note for it.
                    provenOrSkip {
                        HwCreditLink.proof(hw, d, idx, chain, p.message) { blind[0] = true }
                    }?.let { proofs[entry] = it }
                }
                val k1 = ureq?.let { HwCreditLink.signK1(hw, d, idx, it) }
                CreditLink.finish(p, billing, proofs).copy(k1 = k1)
            },
            onSigned = { signed ->
                // K1 stays in the code only if the link key was committed.
                val s = if (signed.k1 == null || SyncKeys.commitLink(this, p.billing, pending)) signed
                        else signed.copy(k1 = null)
                CreditLink.last = s
                LinkCheck.record(this, s.billing, s.items.filter { it.proof != null })
                Fx.confirmTone()
                showCode(s)
                if (blind[0]) noteAboveActions(getString(R.string.hw_l_tron_blind_after, d.vendorLabel), 8)
                for (e in signed.items) if (e.proof == null)
                    noteAboveActions(getString(R.string.hw_l_unproven, e.chain, d.vendorLabel), 8)
            }).show()
    }

    /** The device's proof, or null when its signature did not verify; any other
     *  failure is rethrown. */
    private fun provenOrSkip(sign: () -> String?): String? = try {
        // HwFailure kinds other than BAD_SIGNATURE propagate out of the job to HwConfirmSheet, and
        // so do other exceptions.
        sign()
    } catch (e: HwFailure) {
        if (e.kind != HwFailure.Kind.BAD_SIGNATURE) throw e
        null
    }

    /** Adds a note just above the first button in the body. A keyed note is added only once. */
    private fun noteAboveActions(text: String, top: Int, key: String? = null) {
        // A keyed note is found by its view tag "note_<key>", so the same key never adds a second
        // note.
        if (key != null && body.findViewWithTag<View>("note_$key") != null) return
        Page.para(this, body, text, topDp = top)
        // Page.para appends, so the new note is the last child.
        val note = body.getChildAt(body.childCount - 1)
        if (key != null) note.tag = "note_$key"
        // Only direct children of body are searched, up to the one before the note; when none is a
        // Button, the note stays at the end.
        val at = (0 until body.childCount - 1).firstOrNull { body.getChildAt(it) is Button }
        if (at != null) {
            body.removeView(note)
            // at is smaller than the note's index, so it is still valid after the removal and puts
            // the note just before that Button.
            body.addView(note, at)
        }
    }

    /** One linkable account other than the one signed in. */
    class Target(val label: String, val index: Long, val hw: HwDescriptor?)

    /** The other accounts of this seed, then the accounts of every supported hardware
     *  wallet whose stored descriptor loads, except the signed-in address. */
    private fun targets(): List<Target> {
        val out = mutableListOf<Target>()
        val mine = Session.address?.lowercase()
        // Other accounts of this seed.
        for (i in 0..Prefs.maxIndex(this)) {
            if (i == Session.index) continue
            out += Target(getString(R.string.l38_account, i.toInt() + 1), i, null)
        }
        // Hardware wallets, from their stored descriptors.
        if (Session.hidden) return out
        /**
         * Reached only when Session.hidden is false; otherwise just the seed accounts are
         * returned.
         */
        for (w in Wallets.list(this)) {
            // Wallets without a hardware entry, or whose vendor is not supported, are skipped.
            val hw = w.hw?.takeIf { HwVendors.supported(it) } ?: continue
            // A descriptor that is missing, fails to load or fails to parse is skipped.
            val desc = try {
                Vault.loadHardware(this, w.id)?.let { HwDescriptor.fromJson(it) }
            } catch (_: Exception) { null } ?: continue
            val name = Wallets.displayName(this, w.id)
            for (a in desc.accounts) {
                // Accounts without an EVM address are skipped, and so is the signed-in address;
                // when mine is null, nothing matches it.
                val addr = desc.addr(HwChain.EVM, a.index)?.address ?: continue
                if (addr.lowercase() == mine) continue
                // The account number is added to the wallet name only when the descriptor holds
                // more than one account.
                out += Target(
                    if (desc.accounts.size > 1)
                        getString(R.string.l38_account_of, name, a.index.toInt() + 1)
                    else name,
                    a.index, desc)
            }
        }
        return out
    }

    private fun showTarget(t: Target) {
        reset()
        Page.para(this, body, getString(R.string.link_deriving), topDp = 8)
        // Without a seed in the session, nothing further is drawn.
        val seed = Session.seed ?: return
        // Derivation runs off the UI thread; the page is drawn back on it.
        Thread {
            val entries = try {
                // A seed target derives its items from the seed; a hardware target gets its EVM
                // item first, then the descriptor's items.
                if (t.hw == null)
                    CrossLink.wordsItems(seed, t.index, adaEntropy())
                else listOf(CrossLink.evmItem(t.hw.addr(HwChain.EVM, t.index)!!.address)) +
                    HwCreditLink.items(t.hw, t.index)
            } catch (_: Exception) { emptyList() }
            // The Cardano key is derived only for seed targets; hardware targets pass null.
            val adaPayKey = if (t.hw == null) adaKeyAt(t.index) else null
            runOnUiThread {
                // If the activity is finishing, the result is dropped.
                if (isFinishing) return@runOnUiThread
                // The billing address itself is not offered.
                showTargetConfirm(t, entries.filter {
                    it.address.lowercase() != Session.address!!.lowercase() }, adaPayKey)
            }
        }.start()
    }

    private fun showTargetConfirm(t: Target, entries: List<CreditLink.Item>, adaPayKey: Ada.XPrv?) {
        reset()
        Page.section(this, body, getString(R.string.l38_t_title, t.label))
        Page.para(this, body,
            if (t.hw == null) getString(R.string.l38_t_intro_words, t.label)
            else getString(R.string.l38_t_intro_hw, t.label, t.hw.vendorLabel))
        Page.section(this, body, getString(R.string.link_billing_title))
        Kit.addGroup(body, Kit.groupList(this,
            listOf(addrRow(getString(R.string.link_billing_label), Session.address!!)), 16), 0)
        Page.section(this, body, getString(R.string.link_list_title, entries.size))
        Kit.addGroup(body, Kit.groupList(this, entries.map { addrRow(it.chain, it.address) }, 16), 0)
        Page.para(this, body, getString(R.string.l38_t_note, t.label), topDp = 16)
        body.addView(Kit.col(this).apply {
            setPadding(Tok.dp(this@CreditLinkActivity, 20), 0, Tok.dp(this@CreditLinkActivity, 20), 0)
            val who = if (t.hw == null) getString(R.string.link_sign)
                      else getString(R.string.l38_sign_hw, t.hw.vendorLabel)
            val go = Kit.primary(this@CreditLinkActivity, who) {
                btn -> showTargetSign(btn, t, entries, adaPayKey) }
            // Signing needs an item tagged 'e': hwCross proves it with evmProof, and linkedAway
            // uses its address as the target.
            go.isEnabled = entries.any { it.tag == 'e' }
            Kit.add(this, go, topDp = 20)
            Kit.add(this, Kit.textButton(this@CreditLinkActivity, getString(R.string.cancel), Tok.MUTED) {
                showTargetDone() }, topDp = 4)
        }, Kit.matchWrap(0, this))
    }

    private fun showTargetDone() { finish() }

    /** Signs the target account's link after the PIN check, on the device when the
     *  target is a hardware account. */
    private fun showTargetSign(btn: View, t: Target, entries: List<CreditLink.Item>, adaPayKey: Ada.XPrv?) {
        // Both paths pass the PIN check here, unlike the signed-in hardware path.
        PinCheck.beforeSend(this) {
            if (t.hw == null) {
                btn.isEnabled = false
                val time = System.currentTimeMillis() / 1000
                // The session key signs for the target's index, with the Cardano key derived for
                // that index.
                linkedAway(t, CreditLink.sign(Session.priv(), entries, time,
                    Session.seed, t.index, adaPayKey))
                return@beforeSend
            }
            hwCross(t, t.hw, entries)
        }
    }

    /** Cross-links a hardware account: the device signs the EVM proof and one proof
     *  per other chain it holds. */
    private fun hwCross(t: Target, d: HwDescriptor, entries: List<CreditLink.Item>) {
        val time = System.currentTimeMillis() / 1000
        val p = CreditLink.prepare(Session.address!!, entries, time)
        // Inverts HwCreditLink.TAG to look up a chain by tag; if two chains share a tag, the later
        // one wins.
        val atBilling = LinkedHashMap<Char, HwChain>()
        for ((chain, tag) in HwCreditLink.TAG) atBilling[tag] = chain
        HwConfirmSheet(this, HwChain.EVM, d,
            job = { hw: HardwareSigner ->
                val proofs = HashMap<String, String>()
                for (item in p.items) {
                    // The EVM proof is not wrapped in provenOrSkip, so any failure there stops the
                    // job.
                    if (item.tag == 'e') {
                        proofs[item.address] = HwCreditLink.evmProof(hw, d, t.index, p.message)
                        continue
                    }
                    // Items whose tag has no chain get no proof and end up listed as unproven.
                    val chain = atBilling[item.tag] ?: continue
                    provenOrSkip {
                        HwCreditLink.proof(hw, d, t.index, chain, p.message)
                    }?.let { proofs[item.address] = it }
                }
                proofs.toMap()
            },
            onSigned = { proofs ->
                val signed = CreditLink.finishWithKey(p, Session.priv(), proofs)
                linkedAway(t, signed)
                for (e in signed.items) if (e.proof == null)
                    noteAboveActions(getString(R.string.hw_l_unproven, e.chain, d.vendorLabel), 8)
            }).show()
    }

    private fun linkedAway(t: Target, signed: CreditLink.Signed) {
        // The target's EVM address; the other items are recorded against it, not against the
        // billing address.
        val wrapped = signed.items.firstOrNull { it.tag == 'e' }?.address
        if (wrapped != null) {
            // When no 'e' item exists, nothing is recorded, but the code is still shown.
            SyncKeys.setPayer(this, wrapped, signed.billing)
            LinkCheck.record(this, wrapped,
                signed.items.filter { it.proof != null && it.tag != 'e' })
        }
        Fx.confirmTone()
        // Passing the label switches showCode to the texts for another account.
        showCode(signed, acct = t.label)
    }

    private fun showCode(signed: CreditLink.Signed, acct: String? = null) {
        reset()
        Page.para(this, body, getString(R.string.link_done_intro, signed.items.size), topDp = 4)

        // The QR on white, as wide as the screen allows up to 420dp.
        body.addView(ImageView(this).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(Tok.dp(this@CreditLinkActivity, 10), Tok.dp(this@CreditLinkActivity, 10),
                Tok.dp(this@CreditLinkActivity, 10), Tok.dp(this@CreditLinkActivity, 10))
            adjustViewBounds = true
            contentDescription = getString(R.string.link_qr_desc)
            // Requested at 1200 with ecl set; if rendering throws, the image stays empty.
            try { setImageBitmap(Qr.bitmap(signed.url(), 1200, ecl = true)) }
            catch (_: Exception) { /* the text below still carries the code */ }
        }, LinearLayout.LayoutParams(
            minOf(resources.displayMetrics.widthPixels - Tok.dp(this, 20) * 2, Tok.dp(this, 420)),
            minOf(resources.displayMetrics.widthPixels - Tok.dp(this, 20) * 2, Tok.dp(this, 420))
        ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = Tok.dp(this@CreditLinkActivity, 16) })

        // The code as selectable text, with a copy button.
        Page.section(this, body, getString(R.string.link_code_title))
        body.addView(Kit.text(this, signed.payload, Tok.Type.MONO_S, Tok.MUTED).apply {
            setTextIsSelectable(true)
            setPadding(Tok.dp(this@CreditLinkActivity, 20), 0, Tok.dp(this@CreditLinkActivity, 20), 0)
            // The view may cut the code after six lines, but the copy button below copies the full
            // payload.
            maxLines = 6; ellipsize = TextUtils.TruncateAt.END
        }, Kit.matchWrap(0, this))
        body.addView(Kit.col(this).apply {
            setPadding(Tok.dp(this@CreditLinkActivity, 20), 0, Tok.dp(this@CreditLinkActivity, 20), 0)
            Kit.add(this, Kit.secondary(this@CreditLinkActivity, getString(R.string.link_copy)) { v ->
                Clip.copy(this@CreditLinkActivity, "link code", signed.payload, v)
                Snack.show(this@CreditLinkActivity, getString(R.string.link_copied))
            }, topDp = 14)
        }, Kit.matchWrap(0, this))

        Page.para(this, body,
            if (acct != null) getString(R.string.l38_done_how, expiry(signed))
            else getString(R.string.link_done_how, expiry(signed)), topDp = 16)
        Page.para(this, body,
            if (acct != null) getString(R.string.l38_done_note, acct)
            else getString(when {
                signed.k1 == null -> R.string.a20_key_not_in_code
                // Compares the fourth dot-separated field of K1 with "r", the value flags() gives
                // when sign-out was chosen.
                signed.k1.split('.').getOrNull(3) == "r" -> R.string.a20_key_in_code_r
                else -> R.string.a20_key_in_code
            }), topDp = 8)

        Page.section(this, body, getString(R.string.link_list_title, signed.items.size))
        Kit.addGroup(body, Kit.groupList(this, signed.items.map { addrRow(it.chain, it.address) }, 16), 0)

        body.addView(Kit.col(this).apply {
            setPadding(Tok.dp(this@CreditLinkActivity, 20), 0, Tok.dp(this@CreditLinkActivity, 20), 0)
            Kit.add(this, Kit.primary(this@CreditLinkActivity, getString(R.string.l_credit_done_t)) { showCodeDone() }, topDp = 20)
        }, Kit.matchWrap(0, this))
    }

    private fun showCodeDone() { finish() }

    /**
     * Removes every child after the first, which Page.build left in place, and scrolls back to the
     * top.
     */
    private fun reset() {
        body.removeViews(1, body.childCount - 1)
        (body.parent as? ScrollView)?.scrollTo(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops here when LockGuard.bounced returns true.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE blocks screenshots and hides the window contents in the recents list.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (!Session.isOpen() || Session.address == null) {
            // Without an open session and an address, the user is sent to LaunchActivity and this
            // screen closes.
            startActivity(Intent(this, LaunchActivity::class.java)); finish(); return
        }
        body = Page.build(this, getString(R.string.link_title))

        // A code already made for this address is shown as it is.
        CreditLink.current(Session.address)?.let { showCode(it); return }
        Page.para(this, body, getString(R.string.link_deriving), topDp = 8)
        Thread {
            // Any failure in collect() gives an empty list, which shows the "none" note and a
            // disabled sign button.
            val entries = try { collect() } catch (_: Exception) { emptyList() }
            runOnUiThread { if (!isFinishing) showConfirm(entries) }
        }.start()
    }
}
