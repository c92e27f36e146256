/*
 * Works with one contract through a small stage machine: the owner picks a network and an address,
 * then types a function signature, scans an ABI as a series of QR codes, or pastes raw call data.
 * Each stage has its own render method, and render() clears the scrolling column and the footer
 * before rebuilding them from fields such as stage, fn, callData, valueWei and gasLimit, so those
 * fields hold the whole screen state. Reads and prepares are dialed as a phone call, and their
 * replies arrive later through preferences. A one-second tick, a preference listener and onResume
 * all lead to pickUp(), which moves the screen to RESULT, to REVIEW, or back to the form. Sends
 * are built with EvmCall and dialed, and SendWait then tracks the wait for confirmation.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.abi.AbiFunction
import network.minutes.hardline.abi.AbiInput
import network.minutes.hardline.abi.AbiQr
import network.minutes.hardline.abi.AbiType
import network.minutes.hardline.abi.AbiValue
import network.minutes.hardline.abi.CallReview
import network.minutes.hardline.abi.Format
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.abi.JsonAbi
import network.minutes.hardline.contract.ContractRead
import network.minutes.hardline.hlp.EvmCall
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.NeedsSyncException
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.HoldButton
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.swap.SwapUi
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Interact with a contract: read a value by phone, or review a call, sign it on this phone
 * and send it as tones.
 */
class ContractCallActivity : Activity() {

    /**
     * START chooses the network and contract. FORM, RAW and SCAN are the three ways to build a
     * call. REVIEW and SENDING cover a send. READING waits for a dialed read or prepare, and
     * RESULT shows its reply. For SENDING, render() clears the views and draws nothing, because
     * send() builds that screen itself.
     */
    enum class Stage { START, FORM, RAW, SCAN, REVIEW, SENDING, READING, RESULT }

    private lateinit var col: LinearLayout
    private lateinit var foot: LinearLayout
    private var stage = Stage.START
    /**
     * Starts on a fixed chain looked up in EvmChains. The !! throws while the activity is
     * constructed if that id is missing. It changes only through the network picker or when a
     * saved contract is opened.
     */
    private var chain: EvmChains.Chain = EvmChains.byId(8453L)!!
    /**
     * Address text as typed, scanned or loaded from a saved contract. Uses trim it again before
     * parsing, comparing or storing. contractOk() must accept it before any of the three call ways
     * opens.
     */
    private var contract = ""
    /**
     * Functions from a scanned ABI or a saved contract. pickFunction() lists them, knownFor()
     * decodes call data with them, and offerSave() stores their signatures with the contract.
     */
    private var abiFns: List<AbiFunction> = emptyList()
    /**
     * The function the form is built for. It is null in raw mode, and back navigation and the
     * read-reply paths check it to choose between FORM and START.
     */
    private var fn: AbiFunction? = null
    /**
     * Encoded bytes that REVIEW decodes and send() signs. The form's Review and Prepare buttons
     * set it, and so does raw mode; renderRaw() puts it back into the field when RAW is entered
     * again.
     */
    private var callData: ByteArray? = null
    private val collector = AbiQr.Collector()
    /**
     * One getter per form input, in parameter order. render() clears it and renderForm() refills
     * it, so encode() only reaches getters whose views are on screen.
     */
    private val formFields = ArrayList<() -> AbiValue>()
    private lateinit var scroll: ScrollView
    /**
     * Native value in wei for the call. encode() and raw Review set it, and encode() resets it to
     * zero for functions that aren't payable.
     */
    private var valueWei: BigInteger = BigInteger.ZERO
    /**
     * Gas limit used by send(). It starts at 150,000 and changes through editGas() or a prepare
     * reply handled in applyPrep().
     */
    private var gasLimit = 150_000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onResume and cleared in onPause. A tick already posted checks it and stops without
     * rescheduling once the activity is paused.
     */
    private var ticking = false
    /**
     * Runs every second while resumed. It drives EchoRetry and, while a read is in flight, polls
     * for its reply.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            // Any exception from the retry step is dropped so the loop keeps rescheduling itself.
            try { EchoRetry.tick(this@ContractCallActivity) } catch (e: Exception) {}
            // While reading, look for the reply and redraw only when the echo count or phase changes.
            if (stage == Stage.READING) {
                pickUp()
                // pickUp() may already have moved the stage on, so READING is checked again before
                // polling the sync state.
                if (stage == Stage.READING) {
                    val st = EchoWait.fullSync(this@ContractCallActivity)
                    // The signature joins phase and echo counts, for example "RECEIVING|3|7".
                    // Seconds are left out, so the view is not rebuilt every tick.
                    val sig = "${st.phase}|${st.got}|${st.total}"
                    if (sig != readSig) { readSig = sig; render() }
                }
            }
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * Created by send(). The lifecycle methods forward resume and pause to it, and back presses go
     * to it first while a send is being tracked.
     */
    private var sendWait: SendWait? = null
    /**
     * The status line handed to SendWait. send() assigns it before creating SendWait.
     */
    private lateinit var status: TextView

    private var lastReadTag = -1
    /**
     * Label and value pairs from the last read. RESULT shows them and Copy joins them as lines of
     * the form "label: value".
     */
    private var readResult: List<Pair<String, String>>? = null
    /**
     * Wall-clock time of the last read reply, shown as HH:mm on the result screen.
     */
    private var readAt = 0L
    /** Call data of the last read or prepare that was dialed. */
    private var readData: ByteArray? = null
    /** Symbol of the known token whose allowance this call revokes, if any. */
    private var revokeSymbol: String? = null
    /** Refresh signature for READING: phase and echo count, not seconds. */
    private var readSig = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops here when the lock screen takes over. The other steps of setup are skipped.
        if (LockGuard.bounced(this)) return
        // Closes at once for hardware sessions or when the developer tools setting is off.
        if (Session.isHardware() || !SwapStore.devTools(this)) { finish(); return }
        // FLAG_SECURE keeps this window out of screenshots and off displays that aren't secure.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Without a seed in the session, nothing can be signed, so the launch screen opens
        // instead.
        if (Session.seed == null) { startActivity(Intent(this, LaunchActivity::class.java)); finish(); return }
        DialPlan.warmSimCountry(this)
        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        root.addView(SwapUi.topBar(this))
        scroll = ScrollView(this)
        col = Kit.col(this).apply { setPadding(0, dp(4), 0, dp(24)) }
        scroll.addView(col)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        foot = Kit.col(this).apply { setPadding(dp(20), dp(8), dp(20), dp(12)) }
        root.addView(foot)
        setContentView(root)
        Edge.fit(this)
        // Resume waiting if a read is still in flight.
        if (SwapStore.pendingRead(this) != null) {
            val st = EchoWait.fullSync(this)
            // A stored pending read is not enough on its own. The screen reopens in READING only
            // when the sync state for code "88" is also active; otherwise it starts at START.
            if (st.chainCode == "88" && st.active) stage = Stage.READING
        }
        render()
    }

    /**
     * Starts the preference listener and the tick, resumes any send wait, then checks once for a
     * reply that landed while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        live.start()
        ticking = true; handler.post(tick)
        sendWait?.onResume()
        pickUp()
    }

    /**
     * Stops both sources of pickUp() calls so that no redraw runs while the activity is in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        live.stop(); ticking = false; handler.removeCallbacks(tick)
        sendWait?.onPause()
    }

    /**
     * FORM, RAW and SCAN go back to START. REVIEW goes to FORM when a function is chosen, or else
     * to RAW. RESULT and READING go to FORM or START. START and SENDING leave the activity.
     */
    override fun onBackPressed() {
        // An active send wait may consume the back press, for example to keep the owner on the
        // call.
        if (sendWait?.interceptLeave() == true) return
        val back = when (stage) {
            Stage.FORM, Stage.RAW, Stage.SCAN -> Stage.START
            Stage.REVIEW -> if (fn != null) Stage.FORM else Stage.RAW
            Stage.RESULT, Stage.READING -> if (fn != null) Stage.FORM else Stage.START
            else -> { super.onBackPressed(); return }
        }
        stage = back; render()
    }

    // ------------------------------------------------------------------ render ---------------

    // Picks up a read reply as soon as its result lands in preferences.
    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUp() }

    /**
     * fieldSeq goes back to zero so remember() hands out the same ids to fields created in the
     * same order. That is how typed form text returns after a redraw.
     */
    private fun render() {
        col.removeAllViews(); foot.removeAllViews(); formFields.clear(); fieldSeq = 0
        when (stage) {
            Stage.START -> renderStart()
            Stage.FORM -> renderForm()
            Stage.RAW -> renderRaw()
            Stage.SCAN -> renderScan()
            Stage.REVIEW -> renderReview()
            Stage.READING -> renderReading()
            Stage.RESULT -> renderResult()
            Stage.SENDING -> Unit // send() builds this screen itself
        }
    }

    private fun dp(v: Int) = Tok.dp(this, v)

    /**
     * Builds the first screen: the network row, the address field with Paste and Scan, the three
     * call ways, and any saved contracts for this wallet.
     */
    private fun renderStart() {
        /** Validates the typed address and shows its saved name, if any. */
        fun checkAddr(field: EditText, nameLine: TextView) {
            // Every keystroke writes the trimmed field text into contract, so later stages read
            // the latest address without any extra step.
            contract = field.text.toString().trim()
            if (contract.isEmpty()) { nameLine.text = ""; return }
            try {
                AbiInput.address(contract)
                val name = savedName(contract)
                // Shows "name · chain address" when the contract is saved on this chain, or just
                // "chain address" when it is not.
                nameLine.text = "${name?.plus(" · ").orEmpty()}${chain.name} address"
                nameLine.setTextColor(Tok.CONFIRM)
            } catch (e: IllegalArgumentException) {
                Kit.fieldError(null, nameLine, Kit.say(e, "That isn't a function TELRPC can read. Use the form name(type,type)."))
            }
        }

        // A tappable row for one call way. The click first checks the address with contractOk(),
        // so no way opens without a valid contract.
        fun way(icon: Int, title: String, sub: String, action: () -> Unit): LinearLayout = Kit.row(this).apply {
            minimumHeight = dp(64); setPadding(dp(16), dp(10), dp(12), dp(10))
            addView(Kit.icon(this@ContractCallActivity, icon, Tok.TEXT))
            addView(Kit.col(this@ContractCallActivity).apply {
                addView(Kit.text(this@ContractCallActivity, title, Tok.Type.BODY_L))
                addView(Kit.text(this@ContractCallActivity, sub, Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(2, this@ContractCallActivity))
            }, Kit.weight().apply { leftMargin = dp(16) })
            addView(Kit.icon(this@ContractCallActivity, R.drawable.ic_chevron, Tok.DIM, 16))
            setBackgroundResource(R.drawable.row_bg); isClickable = true
            contentDescription = "$title. $sub"
            setOnClickListener { v -> Fx.tick(v); if (contractOk()) action() }
        }

        title("Interact with a contract")
        Kit.addGroup(col, Kit.groupList(this, listOf(networkRow()), 60), 12)
        section("Contract")
        val field = Kit.field(this, "0x… contract address", true).apply { setText(contract) }
        val nameLine = Kit.text(this, "", Tok.Type.BODY_S, Tok.MUTED).also {
            field.addTextChangedListener(ReceivePicker.watch { _ -> checkAddr(field, it) })
        }
        // Paste and Scan sit inside the field's right edge.
        val withActions = FrameLayout(this)
        withActions.addView(field, FrameLayout.LayoutParams(-1, -2))
        val actions = Kit.row(this).apply {
            addView(Kit.iconButton(this@ContractCallActivity, R.drawable.ic_paste, "Paste", Tok.MUTED) {
                // Takes the first clip item, coerces it to text and trims it. An empty clipboard
                // leaves the field as it is.
                this@ContractCallActivity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)
                    ?.coerceToText(this@ContractCallActivity)?.toString()?.trim()?.let { field.setText(it) }
            })
            addView(Kit.iconButton(this@ContractCallActivity, R.drawable.ic_scan, "Scan", Tok.MUTED) {
                startActivityForResult(Intent(this@ContractCallActivity, QrScanActivity::class.java)
                    .putExtra("title", "Scan the contract address"), RC_ADDR)
            })
        }
        withActions.addView(actions, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL))
        // The right padding leaves room for the Paste and Scan icons that overlay the field's end.
        field.setPadding(dp(16), dp(16), dp(104), dp(16))
        col.addView(withActions, Kit.matchWrap(0, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
        col.addView(nameLine, Kit.matchWrap(6, this).apply { leftMargin = dp(20) })
        // Runs once on build so that a restored address shows its name line before any edit.
        checkAddr(field, nameLine)
        section("How to call it")
        groupOf(listOf(
            way(R.drawable.ic_pen, "Type a function", "For example stake(uint256)") { typeFunction() },
            way(R.drawable.ic_scan, "Scan an ABI", "One QR or a series") { collector.reset(); abiFns = emptyList(); stage = Stage.SCAN; render() },
            way(R.drawable.ic_code, "Raw call data", "For experts") { fn = null; stage = Stage.RAW; render() },
        ))
        // Loaded again on every render, so a contract saved from a result or send appears the next
        // time START is drawn.
        val saved = savedContracts()
        if (saved.isNotEmpty()) {
            section("Saved contracts")
            groupOf(saved.map { s ->
                val ch = EvmChains.byId(s.optLong("chain"))
                Kit.row(this).apply {
                    minimumHeight = dp(60)
                    setPadding(dp(16), dp(10), dp(12), dp(10))
                    addView(Kit.col(this@ContractCallActivity).apply {
                        addView(Kit.text(this@ContractCallActivity, s.optString("name"), Tok.Type.BODY_L))
                        addView(Kit.text(this@ContractCallActivity, "${Kit.short(s.optString("addr"), 6, 4)} · ${ch?.name ?: ""}", Tok.Type.BODY_S, Tok.MUTED)
                            .apply { typeface = Tok.mono }, Kit.matchWrap(2, this@ContractCallActivity))
                    }, Kit.weight())
                    addView(Kit.icon(this@ContractCallActivity, R.drawable.ic_chevron, Tok.DIM, 16))
                    setBackgroundResource(R.drawable.row_bg); isClickable = true
                    setOnClickListener { v ->
                        Fx.tick(v)
                        // An unknown chain id keeps the current network rather than clearing it.
                        if (ch != null) chain = ch
                        contract = s.optString("addr")
                        val fns = s.optJSONArray("fns")
                        val list = ArrayList<AbiFunction>()
                        for (i in 0 until (fns?.length() ?: 0)) {
                            // Signatures that fail to parse are skipped one by one. The remaining
                            // functions still load.
                            val parsed = try { AbiFunction.parse(fns!!.getString(i)) } catch (e: Exception) { null }
                            if (parsed != null) list.add(parsed)
                        }
                        abiFns = list
                        // A saved contract with no usable functions just redraws START with its
                        // address filled in.
                        if (list.isNotEmpty()) pickFunction() else render()
                    }
                }
            }, 16)
        }
    }

    /**
     * Shows the error as a snack and returns false. The row click uses the result to block the
     * action.
     */
    private fun contractOk(): Boolean = try {
        AbiInput.address(contract.trim())
        true
    } catch (e: IllegalArgumentException) {
        Snack.show(this, Kit.say(e, "Enter a contract address: 0x and 40 characters."), Snack.Kind.ERROR)
        false
    }

    /**
     * Opens a sheet where a signature is typed and checked live. Continue moves to FORM only when
     * it parses.
     */
    private fun typeFunction() {
        /** Parses the typed signature and shows its canonical form and selector, or why it fails. */
        fun check(field: EditText, err: TextView): AbiFunction? {
            val raw = field.text.toString().trim()
            return try {
                val p = AbiFunction.parse(raw)
                // For example, "stake(uint256)" shows its canonical form, its four-byte selector
                // in hex, and Read or Send, depending on isRead.
                err.text = "${p.canonical}\nselector ${Hex.enc(p.selector)} · ${if (p.isRead) "Read" else "Send"}"
                err.setTextColor(Tok.MUTED); err.typeface = Tok.mono
                p
            } catch (e: Exception) {
                err.typeface = Tok.regular
                // Blank input gets a muted hint. Anything else that fails to parse is shown as a
                // field error.
                err.text = if (raw.isBlank())
                    "Write it with names if you like: transfer(address to, uint256 amount), or a full line ending in returns (uint256)."
                else
                    "That isn't a function signature. Try name(type,type), for example stake(uint256)."
                if (raw.isBlank()) { err.setCompoundDrawablesRelative(null, null, null, null); err.setTextColor(Tok.MUTED) }
                else Kit.fieldError(null, err, err.text.toString())
                null
            }
        }

        val sheet = Sheet(this, "Type a function")
        val field = SwapUi.sheetField(this, "stake(uint256)", true).apply {
            // Prefills with sig() of the current function, which includes parameter names, view or
            // payable, and returns. The hint text tells the owner that such full lines are
            // accepted.
            setText(fn?.let(::sig).orEmpty())
        }
        val err = Kit.text(this, "", Tok.Type.MONO_S, Tok.MUTED)
        field.addTextChangedListener(ReceivePicker.watch { check(field, err) })
        SwapUi.onSheet(sheet.body, field, 4)
        SwapUi.onSheet(sheet.body, err, 10)
        check(field, err)
        sheet.foot(Kit.primary(this, "Continue") {
            // Continue parses again rather than trusting the last live check, and shakes the field
            // when it still fails.
            val parsed = check(field, err)
            if (parsed == null) { Fx.shake(field); return@primary }
            sheet.dismiss(); fn = parsed; stage = Stage.FORM; render()
        }, 16)
        sheet.show()
    }

    /**
     * A row showing the current chain. Picking another chain redraws whatever stage is open, so
     * fees and names follow the new network.
     */
    private fun networkRow(): LinearLayout = Kit.row(this).apply {
        minimumHeight = dp(60); setPadding(dp(16), dp(10), dp(12), dp(10))
        // Uses the chain's badge image when CoinLogo has one, and the plain logo otherwise.
        addView(Kit.coin(this@ContractCallActivity, if (CoinLogo.has(this@ContractCallActivity, chain.badge))
            chain.badge else chain.logo, chain.symbol, 32))
        addView(Kit.col(this@ContractCallActivity).apply {
            addView(Kit.text(this@ContractCallActivity, chain.name, Tok.Type.BODY_L))
            addView(Kit.text(this@ContractCallActivity, "Network", Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(2, this@ContractCallActivity))
        }, Kit.weight().apply { leftMargin = dp(12) })
        addView(Kit.icon(this@ContractCallActivity, R.drawable.ic_chevron, Tok.DIM, 16))
        setBackgroundResource(R.drawable.row_bg); isClickable = true
        setOnClickListener { v ->
            Fx.tick(v)
            NetworkPicker.show(this@ContractCallActivity, "Network", EvmChains.ALL, chain.chainId) { ch -> chain = ch; render() }
        }
    }

    // Form -------------------------------------------------------------------------------------

    /* Text typed into each form field, by position, so a re-render puts it back. */
    private val typed = HashMap<Int, String>()
    /**
     * Next position id for remember(). render() resets it.
     */
    private var fieldSeq = 0

    /**
     * Ties a field to its position. Saved text is put back only when the field is still empty, and
     * every later edit updates the saved copy.
     */
    private fun remember(field: EditText) {
        val id = fieldSeq++
        typed[id]?.let { if (field.text.isNullOrEmpty()) field.setText(it) }
        field.addTextChangedListener(ReceivePicker.watch { s -> typed[id] = s })
    }

    /**
     * Builds one labelled input per parameter, a value field for payable functions, and footer
     * buttons that depend on whether the function reads or sends.
     */
    private fun renderForm() {
        // Without a function there is no form, so the screen falls back to START.
        val f = fn ?: run { stage = Stage.START; render(); return }
        title(sig(f), mono = true)
        note("selector ${Hex.enc(f.selector)} · ${if (f.isRead) "Read" else "Send"} · ${chain.name}",
            Tok.DIM, 0)
        f.inputs.forEachIndexed { i, p ->
            col.addView(Kit.row(this).apply {
                setPadding(dp(20), dp(18), dp(20), dp(8))
                // Unnamed parameters are labelled by position, starting from "arg 1".
                addView(Kit.text(this@ContractCallActivity, p.name ?: "arg ${i + 1}", Tok.Type.SECTION, Tok.TEXT))
                addView(Kit.text(this@ContractCallActivity, "  ${p.type.canonical}", Tok.Type.MONO_S, Tok.DIM))
            })
            formFields += fieldFor(p.type)
        }
        if (f.isPayable) {
            col.addView(Kit.row(this).apply {
                setPadding(dp(20), dp(18), dp(20), dp(8))
                addView(Kit.text(this@ContractCallActivity, "Value", Tok.Type.SECTION, Tok.TEXT))
                addView(Kit.text(this@ContractCallActivity, "  ${chain.symbol}, optional", Tok.Type.MONO_S, Tok.DIM))
            })
            valueField()
        }
        if (f.inputs.isEmpty()) note("This function takes no inputs.", top = 16)
        if (f.isRead) {
            // A read encodes the form and dials it straight away. No REVIEW stage is involved.
            foot.addView(Kit.primary(this, "Read a value (10 cents)") { encode()?.let { read(it, prepare = false) } })
        } else {
            foot.addView(Kit.primary(this, "Review") {
                encode()?.let { callData = it; stage = Stage.REVIEW; render() }
            })
            foot.addView(Kit.textButton(this, "Prepare by call (10 cents)", Tok.TEXT) {
                // Prepare also stores callData, so that the REVIEW stage reached from the prepare
                // reply has the bytes to show.
                encode()?.let { callData = it; read(it, prepare = true) }
            }, Kit.matchWrap(4, this))
        }
    }

    /** Adds the input views for one parameter and returns a getter that parses them. */
    private fun fieldFor(type: AbiType): () -> AbiValue {
        // Adds one element field. Only dynamic arrays, those with a null length, get a remove
        // button, and it removes the field from both the list and the layout.
        fun addItem(type: AbiType.Array, fields: ArrayList<EditText>, items: LinearLayout) {
            val row = Kit.row(this)
            val ed = Kit.field(this, type.elem.canonical,
                type.elem == AbiType.Address || type.elem is AbiType.FixedBytes || type.elem == AbiType.Bytes)
            fields += ed
            row.addView(ed, Kit.weight())
            if (type.length == null) {
                row.addView(Kit.iconButton(this, R.drawable.ic_close, "Remove item", Tok.MUTED) {
                    fields.remove(ed); items.removeView(row)
                })
            }
            // Every item after the first gets an 8 dp top gap.
            items.addView(row, Kit.matchWrap(if (items.childCount != 0) 8 else 0, this))
        }

        // Hidden until the getter fails. The wrapper at the end of fieldFor shows it, then hides
        // it again after a successful parse.
        val err = Kit.text(this, "", Tok.Type.BODY_S, Tok.DANGER).apply { visibility = View.GONE }
        val params = Kit.matchWrap(0, this).apply { leftMargin = dp(16); rightMargin = dp(16) }
        val getter: () -> AbiValue
        when {
            type is AbiType.Bool -> {
                var on = false
                // The toggle starts on False, so an untouched bool encodes as false.
                col.addView(SwapUi.Segmented(this, listOf("False", "True"), 0) { on = it == 1 }, params)
                getter = { AbiValue.Bool(on) }
            }
            type is AbiType.UInt || type is AbiType.Int -> {
                var decimals: Int? = null
                val ed = Kit.field(this, "0", inputType = InputType.TYPE_CLASS_TEXT)
                col.addView(ed, params); remember(ed)
                // Shows the parsed base-unit value as the owner types.
                val live = Kit.text(this, "", Tok.Type.MONO_S, Tok.DIM)
                // Decimals come from the token list when this contract is a known token, or 18
                // otherwise.
                val places = tokenDecimals()
                col.addView(SwapUi.Segmented(this, listOf("Whole number", "With decimals ($places)"), 0) {
                    // In decimals mode the typed amount is scaled by the token's places. In
                    // whole-number mode, decimals stays null and the text is parsed as given.
                    decimals = if (it == 1) places else null
                    // Setting the same text again fires the watcher, so the base-unit preview is
                    // redrawn under the new mode.
                    ed.setText(ed.text)
                }.apply { setPadding(0, dp(8), 0, 0) }, params)
                col.addView(live, Kit.matchWrap(4, this).apply { leftMargin = dp(20) })
                // Live preview of the parsed value. Text that doesn't parse leaves the preview
                // empty instead of raising an error.
                ed.addTextChangedListener(ReceivePicker.watch { s ->
                    var shown = ""
                    try {
                        shown = "= " + (AbiInput.parse(type, s, decimals) as AbiValue.Num).v
                    } catch (e: Exception) {}
                    live.text = shown
                })
                getter = { AbiInput.parse(type, ed.text.toString(), decimals) }
            }
            // Arrays of arrays or of tuples have no per-item fields and are entered as JSON.
            type is AbiType.Array && (type.elem is AbiType.Array || type.elem is AbiType.Tuple) ->
                getter = jsonField(type, params)
            type is AbiType.Array -> {
                val items = Kit.col(this)
                col.addView(items, params)
                val fields = ArrayList<EditText>()
                // A fixed-length array shows exactly that many fields. A dynamic one starts with a
                // single field.
                repeat(type.length ?: 1) { addItem(type, fields, items) }
                if (type.length == null)
                    col.addView(Kit.textButton(this, "Add item", Tok.TEXT) { addItem(type, fields, items) },
                        Kit.matchWrap(4, this).apply { leftMargin = dp(8) })
                // Each element is parsed in order. A fixed-length array must still have its exact
                // count, and a wrong count raises InputError.
                getter = {
                    val values = fields.map { AbiInput.parse(type.elem, it.text.toString()) }
                    if (type.length != null && values.size != type.length)
                        throw AbiInput.InputError("${type.canonical} needs exactly ${type.length} items.")
                    AbiValue.Arr(values)
                }
            }
            type is AbiType.Tuple -> getter = jsonField(type, params)
            else -> {
                // Addresses, fixed bytes and bytes get the hex-style field, and only bytes allows
                // several lines. Strings and every other type use a plain text field.
                val hexKind = type == AbiType.Address || type is AbiType.FixedBytes || type == AbiType.Bytes
                val ed = Kit.field(this, if (type == AbiType.Address) "0x…" else if (type == AbiType.Str) "Text" else "0x",
                    hexKind,
                    if (type == AbiType.Bytes) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT)
                col.addView(ed, params)
                if (type == AbiType.Address) col.addView(Kit.row(this).apply {
                    addView(Kit.textButton(this@ContractCallActivity, "Paste", Tok.TEXT) {
                        this@ContractCallActivity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)
                            ?.coerceToText(this@ContractCallActivity)?.toString()?.trim()?.let { ed.setText(it) }
                    })
                    // Fills in the session's own address. When the session has none, the tap does
                    // nothing.
                    addView(Kit.textButton(this@ContractCallActivity, "My address", Tok.TEXT) {
                        Session.address?.let { ed.setText(it) }
                    })
                }, Kit.matchWrap(2, this).apply { leftMargin = dp(8) })
                remember(ed)
                getter = { AbiInput.parse(type, ed.text.toString()) }
            }
        }
        col.addView(err, Kit.matchWrap(6, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
        // Wraps the getter: an IllegalArgumentException shows its message under the field and is
        // thrown again, so encode() can abort.
        return {
            try {
                getter().also { err.visibility = View.GONE }
            } catch (e: IllegalArgumentException) {
                Kit.fieldError(null, err, Kit.say(e, "This value doesn't fit its type."))
                throw e
            }
        }
    }

    /**
     * Adds the views as one grouped list under the column's last section.
     */
    private fun groupOf(views: List<View>, pad: Int = 56): LinearLayout =
        Kit.addGroup(col, Kit.groupList(this, views, pad), 4)

    /** JSON entry for tuples and nested arrays. */
    private fun jsonField(type: AbiType, params: LinearLayout.LayoutParams): () -> AbiValue {
        // Tuples take a JSON array or object. Nested arrays take a JSON array. Parsing is left to
        // AbiInput.parse.
        val ed = Kit.field(this, if (type is AbiType.Tuple) "[ … ] or { \"name\": … }" else "[ … ]",
            true, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        col.addView(ed, params)
        col.addView(Kit.text(this, "Enter as JSON. Put big numbers in quotes.", Tok.Type.BODY_S, Tok.DIM),
            Kit.matchWrap(4, this).apply { leftMargin = dp(20) })
        return { AbiInput.parse(type, ed.text.toString()) }
    }

    /**
     * Adds the native value field, prefilled from valueWei with 18 places. For example, a valueWei
     * of 1500000000000000000 shows as 1.5.
     */
    private fun valueField() {
        val ed = Kit.field(this, "0", inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        if (valueWei.signum() > 0) ed.setText(BigDecimal(valueWei).movePointLeft(18).stripTrailingZeros().toPlainString())
        // Kept so that readValue() can find the field after it has been built.
        valueEdit = ed
        col.addView(ed, Kit.matchWrap(0, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
    }

    private var valueEdit: EditText? = null

    /** Typed amount → wei (always 18 dp, as for the native coin). */
    private fun readValue(): BigInteger? = try {
        // Empty text counts as zero. For example, "0.5" gives 500000000000000000 wei. More than 18
        // places, such as "1e-19", makes toBigIntegerExact throw, and a negative amount fails
        // require; both give null.
        val s = valueEdit?.text?.toString()?.trim().orEmpty().ifEmpty { "0" }
        BigDecimal(s).movePointRight(18).toBigIntegerExact().also { require(it.signum() >= 0) }
    } catch (e: Exception) { null }

    /**
     * Collects every form value and encodes the call. It returns null after showing the problem,
     * so callers simply skip the next step.
     */
    private fun encode(): ByteArray? {
        val f = fn ?: return null
        // map stops at the first getter that throws, so only the first bad field shows its error
        // and the column shakes.
        val vals = try { formFields.map { it() } } catch (e: IllegalArgumentException) { Fx.shake(col); return null }
        // valueWei is reset to zero for non-payable functions, so a value typed earlier never
        // rides along with them.
        valueWei = if (f.isPayable) (readValue() ?: run { Snack.show(this, "That value isn't a valid amount."); return null }) else BigInteger.ZERO
        return try { f.encode(vals) } catch (e: Exception) {
            Snack.show(this, Kit.say(e, "These inputs don't fit this function. Nothing was signed. Check each value, then try again.", "Nothing was signed."), Snack.Kind.ERROR); null
        }
    }

    // Raw --------------------------------------------------------------------------------------

    private fun renderRaw() {
        /** Decodes the typed call data into the panel and shows how long its call would take. */
        fun decode(panel: LinearLayout, ed: EditText, fee: TextView) {
            // Rebuilds the panel from scratch on each edit. Without a session address it stops
            // after clearing the panel.
            panel.removeAllViews()
            panel.background = Kit.rounded(Tok.PANEL, Tok.dpf(this, 16f))
            val bytes = try { Hex.dec(ed.text.toString().trim().ifEmpty { "0x" }) } catch (e: Exception) { null }
            if (bytes == null) { panel.addView(Kit.kvRow(this, "Call data", "Not valid hex", valueColor = Tok.DANGER)); return }
            val address = Session.address ?: return
            // Reviews with a zero value and true in the familiarity position that renderReview()
            // works out from the saved name, the token list and history.
            val review = CallReview.review(bytes, Hex.dec(address), BigInteger.ZERO, knownFor(bytes), true)
            val function = review.function
            if (function != null) {
                panel.addView(Kit.kvRow(this, "Function", function.canonical, true))
                // Arguments are labelled with their parameter names, or by position when a
                // parameter has none.
                review.args?.forEachIndexed { i, v ->
                    panel.addView(Kit.kvRow(this, function.inputs[i].name ?: "arg ${i + 1}",
                        Format.value(function.inputs[i].type, v), true))
                }
            } else panel.addView(Kit.kvRow(this, "Function",
                if (bytes.size >= 4) "Not known (${Hex.enc(bytes.copyOfRange(0, 4))})" else "None"))
            // Estimated tone length of the call carrying these bytes.
            val secs = Hlp.estSeconds((bytes.size + 115) * 241 / 100 + 16)
            // The tone length uses the same digit formula as renderReview(). For example, 68 bytes
            // gives (68+115)*241/100+16 = 457 digits.
            fee.text = "${bytes.size} bytes · 1 call of about ${secs / 60} min ${secs % 60} s"
        }

        title("Raw call data")
        Kit.addGroup(col, Kit.groupList(this, listOf(networkRow()), 60), 12)
        section("Call data")
        val ed = Kit.field(this, "0x…", true,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            minLines = 4; gravity = Gravity.TOP
            // Entering RAW again shows the call data that is currently stored, as hex.
            callData?.let { setText(Hex.enc(it)) }
        }
        col.addView(ed, Kit.matchWrap(0, this).apply { leftMargin = dp(16); rightMargin = dp(16) })

        // Decoded as typed, so pasted call data is read before it is reviewed.
        section("Decoded")
        val panel = Kit.col(this)
        Kit.addGroup(col, panel, 0)
        section("Value")
        valueField()
        val fee = Kit.text(this, "", Tok.Type.BODY_S, Tok.MUTED).apply { col.addView(this, Kit.matchWrap(8, this@ContractCallActivity).apply { leftMargin = dp(20) }) }
        ed.addTextChangedListener(ReceivePicker.watch {
            decode(panel, ed, fee)
        })
        decode(panel, ed, fee)
        // Review requires valid hex and a valid value, then stores both and moves to REVIEW for
        // the same checks as a form call.
        foot.addView(Kit.primary(this, "Review") {
            val bytes = try { Hex.dec(ed.text.toString().trim()) } catch (e: Exception) { Fx.shake(ed); return@primary }
            val value = readValue()
            if (value == null) { Snack.show(this, "That value isn't a valid amount."); return@primary }
            valueWei = value; callData = bytes
            stage = Stage.REVIEW; render()
        })
    }

    // Read in flight and read replies ----------------------------------------------------------

    private fun renderReading() {
        // Draws progress from the stored sync state. It shows the retry path when that state
        // failed or got no reply.
        val st = EchoWait.fullSync(this)
        // Read and prepare share this screen. The stored pending read tells which one is waiting.
        val prepare = SwapStore.pendingRead(this)?.optBoolean("prepare") == true
        title(if (prepare) "Preparing" else "Reading")
        note(fn?.let(::sig) ?: "Contract call", top = 0)
        val body = Kit.col(this).apply { setPadding(dp(20), dp(20), dp(20), 0) }
        col.addView(body)
        // Counts as failed only for sync code "88" in phase FAILED or MISSED. Any other state
        // keeps the normal progress with Cancel.
        val wrong = st.chainCode == "88" && (st.phase == EchoWait.Phase.FAILED || st.phase == EchoWait.Phase.MISSED)
        SwapUi.tracker(this, body, listOf(
            "Asking the line",
            if (st.phase == EchoWait.Phase.RECEIVING) "Answer on its way: ${st.got} of ${st.total} echoes" else "Answer on its way",
            "Ready"), if (st.phase == EchoWait.Phase.RECEIVING) 1 else 0,
            listOf("Request sent, ${EchoWait.elapsed(st.startedAt)}",
                "Your phone will get a few silent calls. You don't need to answer them.", null),
            wrong)
        if (wrong) {
            note(EchoFailCopy.text(this, R.string.g37_read_garbled, R.string.g37_read_noreply), Tok.DANGER, 16)
            foot.addView(Kit.primary(this, "Try again (10 cents)") {
                // A retry dials the same bytes as before when readData is kept, and otherwise
                // encodes the form again.
                val data = readData
                if (data != null) read(data, prepare) else encode()?.let { read(it, prepare) }
            })
        } else {
            foot.addView(Kit.textButton(this, "Cancel", Tok.MUTED) {
                // Clears both the pending sync marker and the pending read, so no tick or resume
                // picks up a late reply.
                Prefs.clearPendingFullFlash(this); SwapStore.clearPendingRead(this); stage = Stage.FORM; render()
            })
        }
    }

    /**
     * Picks up a completed read or prepare reply. Runs on resume, on every tick while reading,
     * and whenever a result lands in preferences.
     */
    private fun pickUp() {
        // Needs both a stored result and a pending read. The result is cleared first, so a result
        // with no matching request is dropped rather than kept.
        val full = Prefs.fullFlashResult(this, "88") ?: return
        Prefs.clearFullFlashResult(this, "88")
        val asked = SwapStore.pendingRead(this) ?: return
        // The pending read is cleared before decoding, so the same reply is handled at most once,
        // even when decoding fails.
        SwapStore.clearPendingRead(this)
        val prepare = asked.optBoolean("prepare")
        // The stored result is hex after an optional "B:" prefix. The tag and the prepare flag
        // from the request go to ContractRead.decode.
        val reply = try { ContractRead.decode(Hex.dec(full.removePrefix("B:")), asked.optInt("tag"), prepare) }
        catch (e: Exception) {
            Snack.show(this, "The answer arrived but couldn't be read on this phone. Your money has not moved. Please ask again.")
            stage = Stage.FORM; render(); return
        }
        when (reply) {
            is ContractRead.Reply.Ok -> if (prepare) {
                // A successful prepare refreshes gas and nonce, then goes to REVIEW with the
                // callData set by the Prepare button.
                applyPrep(reply.prep)
                stage = Stage.REVIEW
                Snack.show(this, "Prepared: gas and nonce are up to date.")
            } else {
                readResult = try {
                    val f = fn
                    // Named outputs are formatted through the function's return types. Without a
                    // function or outputs, the reply is shown as one raw hex result.
                    if (f != null && f.outputs.isNotEmpty()) ContractRead.format(f, reply.data)
                    else listOf("result" to Hex.enc(reply.data))
                } catch (e: Exception) {
                    listOf("result" to Hex.enc(reply.data)) // undecodable: show the raw bytes
                }
                readAt = System.currentTimeMillis()
                stage = Stage.RESULT
                // A successful read offers to save the contract, unless it is already saved under
                // a name.
                offerSaveQuiet()
            }
            is ContractRead.Reply.Failed -> {
                Sheet.info(this, "Not read", reply.message, bannerKind = Banner.Kind.ERROR)
                stage = if (fn != null) Stage.FORM else Stage.START
            }
            is ContractRead.Reply.Reverted -> {
                // A revert can still carry gas and nonce data, and it is applied before the owner
                // is told.
                applyPrep(reply.prep)
                if (prepare) {
                    // For a prepare, the owner can still go on to REVIEW from this sheet. Its
                    // action sets the stage later, after the stage below has already been set.
                    Sheet.confirm(this, "This call would fail",
                        "This call would fail: ${reply.reason ?: "no reason given"}. " +
                        "Nothing was sent. You can still send it after a second hold.",
                        "Review anyway") { stage = Stage.REVIEW; render() }
                } else {
                    Sheet.info(this, "The contract refused", ContractRead.revertText(reply.reason), bannerKind = Banner.Kind.ERROR)
                }
                // Both the revert and the failure paths drop back to FORM when a function is
                // chosen, or START otherwise.
                stage = if (fn != null) Stage.FORM else Stage.START
            }
        }
        // Every branch that reaches this point redraws once with its new stage.
        render()
    }

    /** Applies the gas limit, nonce and (on a known swap chain) fees from a prepare reply. */
    private fun applyPrep(p: ContractRead.Prep?) {
        // Does nothing for a missing prep or a missing session address.
        p ?: return
        val addr = Session.address ?: return
        // The network estimate, clamped, plus a 20% margin.
        gasLimit = (p.gasK * 1000L).coerceIn(21_000L, 3_000_000L) * 6 / 5
        val c = SwapChains.byId(chain.chainId)
        // On chains that SwapChains doesn't know, only the nonce is stored, under the chain's EVM
        // nonce key.
        if (c == null) {
            Prefs.raw(this).edit().putLong(Prefs.evmNonceKey(chain.chainId, addr), p.nonce).apply(); return
        }
        // On a known swap chain, the reply's tier picks a fee pair, and it is stored with the
        // nonce and the time in seconds.
        val gp = SwapChains.gasTier(c, p.tier)
        Prefs.setEvmSync(this, chain.chainId, addr, p.nonce,
            gp.first.toString(), gp.second.toString(), System.currentTimeMillis() / 1000)
    }

    /**
     * Dials a read or prepare request after a fixed series of checks: line support, screening
     * role, the call permission, a session address, and no other sync in progress.
     */
    private fun read(data: ByteArray, prepare: Boolean) {
        // The line must report SWAP_V1 in its capability bits, or nothing is dialed.
        if ((Prefs.gridCaps(this) and GridCaps.SWAP_V1) == 0) {
            Snack.show(this, "Contract reads are coming to your line soon. Refresh numbers in Settings, Advanced, to check."); return
        }
        if (ScreeningRole.available(this) && !ScreeningRole.held(this)) { startActivity(Intent(this, PermissionsActivity::class.java)); return }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { startActivity(Intent(this, PermissionsActivity::class.java)); return }
        val self = Session.address
        if (self == null || EchoWait.refuseIfBusy(this)) return
        val built = try {
            // Only a prepare carries the value in valueWei. A read always sends zero.
            ContractRead.build(chain.code, Hex.dec(contract.trim()), data, prepare,
                if (prepare) valueWei else BigInteger.ZERO, Hex.dec(self),
                Prefs.flashCallbackNumber(this))
        } catch (e: Exception) {
            Snack.show(this, Kit.say(e, "This call can't be sent by phone. Nothing was signed. Check the inputs, or use a computer for this one.", "Nothing was signed, and your money has not moved."), Snack.Kind.ERROR); return
        }
        // Two nested gates run before dialing. The busy check repeats inside them because the
        // state can change while they are open.
        CallbackGate.check(this, CallbackGate.Kind.ANSWER, null) {
            CallGate.check(this) {
                if (EchoWait.refuseIfBusy(this)) return@check
                // The pending read keeps the tag, the prepare flag, the chain, the contract and
                // the signature. pickUp() and renderReading() read it back.
                SwapStore.setPendingRead(this, JSONObject().put("tag", built.reqTag).put("prepare", prepare)
                    .put("chain", chain.chainId).put("contract", contract.trim())
                    .put("sig", fn?.let(::sig) ?: ""))
                Prefs.setPendingFullFlash(this, "88", self, 6)
                val line = DialPlan.requestLine(this)
                // Dials the line number, two commas as dialer pauses, then the frame. Uri.encode
                // leaves the commas, star and plus unescaped.
                val uri = Uri.parse("tel:" + Uri.encode("$line,,${built.frame}", ",*+"))
                EchoRetry.noteRequest(this, EchoRetry.Kind.FULL_SYNC, uri)
                CallGate.dial(this, uri)
                val label = if (prepare) "Contract call prepared" else "Contract read"
                History.addSync(this, label, chain.name, line, label + (fn?.name?.let { ": $it" } ?: ""))
                // Kept so that Try again and Read again can dial the same bytes without encoding
                // the form again.
                readData = data
                stage = Stage.READING; render()
            }
        }
    }

    /**
     * Called after a successful read. It simply runs offerSave().
     */
    private fun offerSaveQuiet() { offerSave() }

    // Scan contract ABI --------------------------------------------------------------------------

    private fun renderScan() {
        // Shows one square per expected QR part, filled for each part already scanned, and a
        // button that opens the scanner for the next part.
        title("Scan an ABI")
        note("Scan the codes in any order. Each one fills a square. Make the codes at abi-tools.example from a pasted ABI.", top = 4)
        val strip = Kit.row(this).apply { gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(8)) }
        // Before the first scan the total is zero, so a single empty square is drawn.
        for (i in 1..maxOf(collector.total, 1)) strip.addView(View(this).apply {
            background = Kit.rounded(if (i in collector.have) Tok.CONFIRM else Tok.RAISED, Tok.dpf(this@ContractCallActivity, 4f))
        }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { leftMargin = dp(4); rightMargin = dp(4) })
        col.addView(strip)
        col.addView(Kit.text(this, if (collector.total == 0) "Nothing scanned yet"
            else "Scanned ${collector.have.size} of ${collector.total}", Tok.Type.TITLE)
            .apply { gravity = Gravity.CENTER })
        foot.addView(Kit.primary(this, if (collector.total == 0) "Scan the first code" else "Scan the next code") {
            startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("title", "Scan an ABI"), RC_ABI)
        })
        if (collector.total > 0) foot.addView(Kit.textButton(this, "Start again", Tok.MUTED) { collector.reset(); render() }, Kit.matchWrap(4, this))
    }

    /**
     * Handles scanner results. Results with no "qr" text or that weren't OK are ignored.
     */
    override fun onActivityResult(req: Int, result: Int, data: Intent?) {
        super.onActivityResult(req, result, data)
        val s = data?.getStringExtra("qr")?.trim() ?: return
        if (result != RESULT_OK) return
        when (req) {
            // Keeps only the address from a payment URI. For example, "ethereum:0xAB…@1?x=y"
            // becomes "0xAB…".
            RC_ADDR -> { contract = s.removePrefix("ethereum:").substringBefore('@').substringBefore('?'); render() }
            RC_ABI -> onAbiPart(s)
        }
    }

    /**
     * Offers one scanned part to the collector. Once every part is in, it parses the ABI and moves
     * on to picking a function.
     */
    private fun onAbiPart(s: String) {
        when (collector.offer(s)) {
            AbiQr.Collector.Offer.NOT_ABI -> Snack.show(this, "This code isn't an ABI TELRPC can read.", Snack.Kind.ERROR)
            // Confirming starts a new collection and offers the same code again, so it becomes the
            // first part of the new ABI.
            AbiQr.Collector.Offer.OTHER_ABI -> Sheet.confirm(this, "A different ABI",
                "That code belongs to a different ABI. Start again?", "Start again") { collector.reset(); onAbiPart(s) }
            AbiQr.Collector.Offer.DUPLICATE -> Snack.show(this, "Already scanned. Scan the next one.")
            AbiQr.Collector.Offer.ADDED -> Unit
        }
        if (collector.complete()) {
            try {
                abiFns = JsonAbi.parse(collector.json())
                // An ABI with no functions is treated like unreadable JSON: the collector is reset
                // and SCAN is drawn again.
                require(abiFns.isNotEmpty()) { "This ABI has no functions." }
                pickFunction()
            } catch (e: Exception) {
                Snack.show(this, Kit.say(e, "This code isn't an ABI TELRPC can read. Nothing was sent. Scan the contract's ABI code again, or type the function."), Snack.Kind.ERROR)
                collector.reset()
                render()
            }
        } else render()
    }

    /**
     * Lists the functions in two groups, Read and Send. Tapping one closes the sheet and opens its
     * form.
     */
    private fun pickFunction() {
        val sheet = Sheet(this, "Pick a function", true)
        fun rows(fns: List<AbiFunction>): List<LinearLayout> = fns.map { f ->
            Kit.row(this).apply {
                minimumHeight = dp(56); setPadding(dp(16), dp(10), dp(12), dp(10))
                addView(Kit.text(this@ContractCallActivity, sig(f), Tok.Type.MONO_S, Tok.TEXT), Kit.weight())
                addView(Kit.icon(this@ContractCallActivity, R.drawable.ic_chevron, Tok.DIM, 16))
                setBackgroundResource(R.drawable.row_bg); isClickable = true
                setOnClickListener { v -> Fx.tick(v); sheet.dismiss(); fn = f; stage = Stage.FORM; render() }
            }
        }
        val reads = abiFns.filter { it.isRead }; val writes = abiFns.filter { !it.isRead }
        if (reads.isNotEmpty()) {
            sheet.body.addView(Kit.section(this, "Read").apply { setPadding(dp(20), dp(8), 0, dp(8)) })
            SwapUi.onSheet(sheet.body, SwapUi.raisedGroup(this, rows(reads)), 0)
        }
        if (writes.isNotEmpty()) {
            sheet.body.addView(Kit.section(this, "Send").apply { setPadding(dp(20), dp(16), 0, dp(8)) })
            SwapUi.onSheet(sheet.body, SwapUi.raisedGroup(this, rows(writes)), 0)
        }
        sheet.show()
    }

    // Review and send --------------------------------------------------------------------------

    private fun usedBefore(addr: String) = try {
        // True only when a history entry's "to" matches the address, ignoring case, and its status
        // is "included". A history that can't be read counts as never used.
        val a = History.snapshot(this)
        (0 until a.length()).any { i ->
            a.optJSONObject(i)?.optString("to")?.equals(addr.trim(), true) == true &&
                a.optJSONObject(i)?.optString("status") == "included"
        }
    } catch (e: Exception) { false }

    private fun savedContracts(): List<JSONObject> = try {
        // Saved contracts are stored per wallet, under a key ending in the last 8 characters of
        // the lowercased session address. Unreadable data gives an empty list.
        val raw = Prefs.raw(this).getString("dev_contracts_${(Session.address ?: "").lowercase().takeLast(8)}", "[]")
        val arr = JSONArray(raw)
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (e: Exception) { emptyList() }

    /** The owner's saved name for this contract on the current chain, if any. */
    private fun savedName(addr: String): String? =
        savedContracts().firstOrNull { it.optString("addr").equals(addr.trim(), true) && it.optLong("chain") == chain.chainId }
            ?.optString("name")

    /**
     * Checks the built-in token list first, then custom tokens on the same chain, and falls back
     * to 18 places.
     */
    private fun tokenDecimals(): Int {
        val addr = contract.trim()
        TokenRegistry.all.firstOrNull { it.chainId == chain.chainId && it.contract.equals(addr, true) }
            ?.let { return it.decimals }
        val custom = try {
            CustomTokens.list(this).firstOrNull { it.chainId == chain.chainId && it.contract.equals(addr, true) }?.decimals
        } catch (e: Exception) { null }
        return custom ?: 18
    }

    /**
     * Decodes the stored call data into warnings, a contract row, arguments, value, gas, fee and
     * tone length. It then offers a hold-to-send button unless the call is too long.
     */
    private fun renderReview() {
        val bytes = callData ?: run { stage = Stage.START; render(); return }
        val address = Session.address ?: return
        Hex.dec(contract.trim())
        // A contract on the built-in token list supplies decimals and a symbol for amounts, and
        // counts as familiar.
        val token = TokenRegistry.all.firstOrNull { it.chainId == chain.chainId && it.contract.equals(contract.trim(), true) }
        val review = CallReview.review(bytes, Hex.dec(address), valueWei, knownFor(bytes),
            savedName(contract) != null || token != null || usedBefore(contract),
            token?.decimals, token?.symbol)
        // Remembered so that a finished send of approve(address,uint256) can mark this token's
        // allowance as revoked.
        revokeSymbol = if (review.warnings.any { it.text.startsWith("Revoke allowance") }) token?.symbol else null

        title("Review")
        // Sorted by level, highest first, so red warnings sit at the top.
        for (w in review.warnings.sortedByDescending { it.level }) {
            val color = when (w.level) {
                CallReview.Level.RED -> Tok.DANGER
                CallReview.Level.AMBER -> Tok.WARN
                else -> Tok.MUTED
            }
            // A title is chosen from the warning's text prefix or level, and the full text goes in
            // the body.
            val title = if (w.text.startsWith("Revoke allowance")) "Revoke allowance"
                else if (w.text.startsWith("You haven't used")) "You haven't used this contract before"
                else if (w.level == CallReview.Level.RED) "Check this permission"
                else "Check this call"
            col.addView(SwapUi.warnBlock(this, title, w.text, color),
                Kit.matchWrap(10, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
        }

        // The stored maximum fee multiplied by gasLimit gives the upper cost. Without a stored
        // fee, the row says a sync is needed.
        val feeCap = Prefs.evmMaxFee(this, chain.chainId, address)?.let { BigInteger(it) }
        val maxFee = if (feeCap != null) "up to ${SwapPlanner.upTo(BigInteger.valueOf(gasLimit).multiply(feeCap))} ${chain.symbol}"
            else "Known after a sync"
        // Estimated tone length of the call.
        val segs = (bytes.size + 115) * 241 / 100 + 16
        // For example, 68 bytes make 457 digits, which Hlp.estSeconds turns into the minutes and
        // seconds shown.
        val secs = Hlp.estSeconds(segs)

        val rows = ArrayList<View>()
        rows.add(Kit.kvRow(this, "Network", chain.name))
        val addrView = Kit.text(this, "", Tok.Type.MONO, Tok.TEXT).apply { textSize = 13f; gravity = Gravity.END }
        val contractCol = Kit.col(this).apply { setPadding(dp(16), dp(12), dp(16), dp(12)) }
        contractCol.addView(Kit.text(this, "Contract", Tok.Type.BODY, Tok.MUTED).apply { textSize = 14f })
        contractCol.addView(addrView, Kit.matchWrap(6, this))
        val known = savedName(contract) ?: token?.let { "${it.symbol} token" }
        if (known != null) contractCol.addView(Kit.text(this, known, Tok.Type.BODY_S, Tok.MUTED).apply { gravity = Gravity.END },
            Kit.matchWrap(4, this))
        rows.add(contractCol)
        // The address is shown with its checksum casing, whatever case was typed.
        Kit.fitAddress(addrView, "0x" + AbiInput.checksum(contract.trim().removePrefix("0x").lowercase()))

        val function = review.function
        if (function != null) rows.add(Kit.kvRow(this, "Function", function.canonical, true))
        val args = review.args
        if (function != null && args != null) {
            args.forEachIndexed { i, v ->
                val p = function.inputs[i]
                // 2^255 and above reads as an unlimited amount.
                val unlimited = v is AbiValue.Num && v.v >= BigInteger.ONE.shiftLeft(255)
                rows.add(Kit.kvRow(this, p.name ?: "arg ${i + 1}",
                    if (unlimited) "Unlimited" else Format.value(p.type, v, token?.decimals), true,
                    if (unlimited) Tok.DANGER else Tok.TEXT))
            }
        } else {
            rows.add(Kit.kvRow(this, "Call data", "${bytes.size} bytes, not decoded"))
        }
        rows.add(Kit.kvRow(this, "Value", "${BigDecimal(valueWei).movePointLeft(18).stripTrailingZeros().toPlainString()} ${chain.symbol}"))
        // Tapping the gas row opens editGas(), which redraws the review with the new limit.
        rows.add(Kit.kvRow(this, "Gas limit", SwapUi.group(gasLimit.toString()), onTap = { editGas() }))
        rows.add(Kit.kvRow(this, "Network fee", maxFee))
        rows.add(Kit.kvRow(this, "Call length", "${SwapUi.group(segs.toString())} digits · ${secs / 60} min ${secs % 60} s"))
        Kit.addGroup(col, Kit.groupList(this, rows, 16), 14)

        // Over 4800 digits, meaning more than 1870 bytes, sending is refused and the button is
        // disabled.
        if (segs > 4800) {
            note("This call is too long to send by call: over ${Hlp.estSeconds(4800) / 60} minutes " +
                "of tones. Use a computer for this one.", Tok.DANGER, 12)
            foot.addView(Kit.primary(this, "Too long to send") {}.apply { isEnabled = false })
            return
        }
        // Between 2001 and 4800 digits, meaning 709 to 1870 bytes, a warning about length is shown
        // first.
        if (segs > 2000) note("This call is long: about ${secs / 60} minutes of tones. Keep the phone still and on charge.", Tok.WARN, 12)
        note("Each send uses 10 cents of your prepaid credit.", top = 12)
        val hasError = review.warnings.any { it.level == CallReview.Level.RED }
        // A red warning asks once more before sending.
        lateinit var hb: HoldButton
        // hb is declared first so the callback can reset its own button when a red warning asks
        // for confirmation.
        hb = HoldButton(this, "Hold to send") {
            if (hasError) {
                hb.reset()
                Sheet.confirm(this, "Send this anyway?", review.warnings.first { it.level == CallReview.Level.RED }.text,
                    "Send it", true, "Don't send") { send(bytes) }
            } else send(bytes)
        }
        foot.addView(hb)
    }

    /**
     * Matches the first four bytes against the current function first, then against the scanned or
     * saved ABI. Call data shorter than four bytes matches nothing.
     */
    private fun knownFor(bytes: ByteArray): AbiFunction? {
        fn?.let { if (bytes.size >= 4 && it.selector.contentEquals(bytes.copyOfRange(0, 4))) return it }
        return abiFns.firstOrNull { bytes.size >= 4 && it.selector.contentEquals(bytes.copyOfRange(0, 4)) }
    }

    private fun editGas() {
        val sheet = Sheet(this, "Gas limit")
        val ed = SwapUi.sheetField(this, "150000", inputType = InputType.TYPE_CLASS_NUMBER).apply { setText(gasLimit.toString()) }
        SwapUi.onSheet(sheet.body, ed, 4)
        sheet.note("Too low and the call fails on-chain with only the fee spent. Only the gas used is paid. Prepare by call fills this in for you.", top = 10)
        sheet.foot(Kit.primary(this, "Done") {
            val l = ed.text.toString().trim().toLongOrNull()
            // Accepts whole numbers from 21,000 to 3,000,000. Anything else shakes the field, and
            // the sheet stays open.
            if (l != null && l in 21_000L..3_000_000L) { gasLimit = l; sheet.dismiss(); render() }
            else Fx.shake(ed)
        }, 16)
        sheet.show()
    }

    /**
     * Builds the transaction, switches to the SENDING screen, and dials it once the call gate
     * allows.
     */
    private fun send(bytes: ByteArray) {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { startActivity(Intent(this, PermissionsActivity::class.java)); return }
        val from = Session.address ?: return
        val built = try {
            EvmCall.build(this, chain.chainId, chain.code, Hex.dec(contract.trim()), valueWei, bytes, gasLimit)
        } catch (e: NeedsSyncException) {
            Sheet.confirm(this, "This needs a sync first",
                "Prepare by call brings this wallet's latest state for ${chain.name} (10 cents). Or sync from Settings, Advanced.",
                "Prepare by call (10 cents)") { read(bytes, prepare = true) }
            return
        } catch (e: Exception) { Snack.show(this, getString(R.string.err_sign), Snack.Kind.ERROR); return }

        // The SENDING screen is drawn here directly rather than through render().
        stage = Stage.SENDING
        col.removeAllViews(); foot.removeAllViews()
        title("Sending")
        // title() has just added the heading as the column's last child. It is kept so it can read
        // Sent later.
        val heading = col.getChildAt(col.childCount - 1) as? TextView
        note("${fn?.name ?: "Contract call"} on ${chain.name}", top = 0)
        val body = Kit.col(this).apply { setPadding(dp(20), dp(20), dp(20), 0) }
        col.addView(body)
        SwapUi.tracker(this, body, listOf("Signed on this phone", "Sent as tones", "Confirmed"), 1)
        status = Kit.text(this, "", Tok.Type.BODY_S, Tok.MUTED).apply { visibility = View.GONE }
        col.addView(Kit.col(this).apply { setPadding(dp(20), dp(12), dp(20), 0); addView(status) })

        // SendWait takes the status line and two callbacks: one for a confirmed send, which
        // updates the screen, and one for leaving, which returns to FORM.
        sendWait = SendWait(
            this, status, null, "call",
            { net, short -> "Sent. The line broadcast the exact call you signed to $net ($short)." },
            {
                heading?.text = "Sent"
                // After any allowance change, the stored allowance steps are cleared.
                if (fn?.name in setOf("approve", "increaseAllowance", "decreaseAllowance")) SwapStore.clearAllAllowanceSteps(this)
                if (fn?.canonical == "approve(address,uint256)" && revokeSymbol != null)
                    SwapStore.markRevoked(this, chain.chainId, revokeSymbol!!)
                SwapUi.tracker(this, body, listOf("Signed on this phone", "Sent as tones", "Confirmed"), 3)
                offerSave()
            },
            onDone = { stage = Stage.FORM; render() })
        // Uses the best line DialPlan suggests, or its default pick.
        val pick = DialPlan.pickBest(this, emptyList()) ?: DialPlan.pick(this)
        val uri = Uri.parse("tel:" + Uri.encode("$pick,,${built.frame}", ",*+"))
        // Records the pending confirmation, its scope and the redial URI. SendWait is given the
        // same action to run again when it re-arms.
        val onPlaced: (Uri) -> Unit = { u ->
            Prefs.setPendingConfirm(this, built.txid, chain.name)
            Prefs.setPendingConfirmScope(this, chain.chainId, from)
            Prefs.setRedial(this, u.toString())
        }
        CallGate.check(this) {
            Prefs.clearConfirmResult(this)
            onPlaced(uri)
            // The nonce is recorded as placed before the dial.
            NonceGate.recordPlaced(this, chain.chainId, built.nonce)
            CallGate.dial(this, uri)
            Prefs.bumpCounter(this)
            val counter = Prefs.counter(this)
            // The raw transaction hex is kept for history when it can be extracted from the frame,
            // and is null otherwise.
            val raw = try { EvmReplace.rawOf(built.frame, chain.chainId)?.let { Hlp.toHex(it) } } catch (e: Exception) { null }
            History.addSend(this, contract.trim(), "contract call" + (fn?.name?.let { ": $it" } ?: ""), counter, pick,
                chain.name, built.txid, rawHex = raw)
            sendWait?.placed(uri, built.txid, counter, rearmWith = onPlaced)
            SwapUi.tracker(this, body, listOf("Signed on this phone", "Sent as tones", "Confirmed"), 1,
                listOf(null, "Stay on the call until you hear the result.", null))
        }
    }

    // Result -----------------------------------------------------------------------------------

    private fun renderResult() {
        // Shows one card per result pair. Unsigned outputs from a known token also get a line
        // scaled by the token's decimals.
        val rs = readResult ?: emptyList()
        val f = fn
        title(f?.name ?: "Result")
        val token = TokenRegistry.all.firstOrNull { it.chainId == chain.chainId && it.contract.equals(contract.trim(), true) }
        note(listOfNotNull(token?.symbol, Kit.short(contract.trim(), 6, 4), chain.name).joinToString(" · "), Tok.DIM, 0)

        val cards = rs.mapIndexed { i, (label, value) ->
            val param = f?.outputs?.getOrNull(i)
            Kit.col(this).apply {
                setPadding(dp(16), dp(12), dp(16), dp(12))
                addView(Kit.row(this@ContractCallActivity).apply {
                    addView(Kit.text(this@ContractCallActivity, label, Tok.Type.BODY, Tok.MUTED).apply { textSize = 14f })
                    param?.let { addView(Kit.text(this@ContractCallActivity, "  ${it.type.canonical}", Tok.Type.MONO_S, Tok.DIM)) }
                })
                addView(Kit.text(this@ContractCallActivity, value, Tok.Type.TITLE, Tok.TEXT, true).apply {
                    setTextIsSelectable(true)
                }, Kit.matchWrap(6, this@ContractCallActivity))
                if (token != null && param?.type is AbiType.UInt) {
                    // Commas are removed before parsing, so a grouped number such as "1,000" still
                    // converts. Values that aren't numbers skip the token line.
                    val raw = value.replace(",", "").toBigIntegerOrNull()
                    if (raw != null) addView(Kit.text(this@ContractCallActivity,
                        "${Format.units(raw, token.decimals)} · as a token with ${token.decimals} decimals",
                        Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(4, this@ContractCallActivity))
                }
            }
        }
        Kit.addGroup(col, Kit.groupList(this, cards, 16), 14)
        // The read time is shown in the phone's own locale.
        val fetched = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(readAt))
        note("As read by the line at $fetched. It's information, never used to sign.", top = 12)

        foot.addView(Kit.primary(this, "Done") { stage = Stage.FORM; render() })
        foot.addView(Kit.textButton(this, "Read again (10 cents)", Tok.TEXT) {
            val data = readData ?: encode()
            // Read again sends the data of the last read when it is kept. Otherwise the form is
            // encoded; if that fails, the owner is taken back to the form.
            if (data != null) read(data, prepare = false) else { stage = Stage.FORM; render() }
        }, Kit.matchWrap(4, this))
        foot.addView(Kit.textButton(this, "Copy", Tok.MUTED) {
            Clip.copy(this, "Result", (readResult ?: emptyList()).joinToString("\n") { "${it.first}: ${it.second}" })
            Snack.show(this, "Copied")
        }, Kit.matchWrap(0, this))
    }

    /** Offers to save the contract under a name, unless it is already saved. */
    private fun offerSave() {
        // Does nothing when this contract already has a name on the current chain.
        if (savedName(contract) != null) return
        val sheet = Sheet(this, "Save this contract")
        val ed = SwapUi.sheetField(this, "A name, like Staking pool")
        SwapUi.onSheet(sheet.body, ed, 4)
        sheet.foot(Kit.primary(this, "Save") {
            val name = ed.text.toString().trim().ifEmpty { "Contract" }
            // The new entry is appended to the list already saved for this wallet.
            val arr = JSONArray(savedContracts())
            val fns = JSONArray()
            // Stores the scanned or saved ABI's functions, or else only the current function, as
            // sig() strings that are parsed again when the contract is opened.
            for (f in abiFns.ifEmpty { fn?.let { listOf(it) } ?: emptyList() }) fns.put(sig(f))
            arr.put(JSONObject().put("name", name).put("addr", contract.trim()).put("chain", chain.chainId).put("fns", fns))
            Prefs.raw(this).edit().putString("dev_contracts_${(Session.address ?: "").lowercase().takeLast(8)}", arr.toString()).apply()
            sheet.dismiss(); Snack.show(this, "Saved")
        }, 16)
        sheet.foot(Kit.textButton(this, "Not now", Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    // ------------------------------------------------------------------------------------------

    private fun sig(f: AbiFunction) = f.name +
        f.inputs.joinToString(",", "(", ")") { p -> p.type.canonical + (p.name?.let { " $it" } ?: "") } +
        (if (f.isRead) " view" else if (f.isPayable) " payable" else "") +
        (if (f.outputs.isNotEmpty()) " returns " + f.outputs.joinToString(",", "(", ")") { it.type.canonical } else "")

    /**
     * Adds a section heading to the column.
     */
    private fun section(s: String) = col.addView(Kit.section(this, s).apply { setPadding(dp(20), dp(18), dp(20), dp(8)) })

    /**
     * Adds a headline, or a smaller monospace line for signatures, marked as an accessibility
     * heading.
     */
    private fun title(s: String, mono: Boolean = false) = col.addView(Kit.text(this, s,
        if (mono) Tok.Type.MONO else Tok.Type.HEADLINE).apply {
        setPadding(dp(20), dp(8), dp(20), dp(4)); if (mono) textSize = 15f; isAccessibilityHeading = true })

    private fun note(text: CharSequence, color: Int = Tok.MUTED, top: Int = 8) {
        // Warning and danger tints show as a banner instead of plain text.
        if (color == Tok.WARN || color == Tok.DANGER) {
            // ConfirmSend.split divides the text into a heading and a body for the banner.
            val (h, b) = ConfirmSend.split(text.toString())
            col.addView(Banner.view(this,
                if (color == Tok.DANGER) Banner.Kind.ERROR else Banner.Kind.CAUTION,
                h, b), Kit.matchWrap(top, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
            return
        }
        col.addView(Kit.text(this, text, Tok.Type.BODY_S, color),
            Kit.matchWrap(top, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
    }

    companion object {
        /**
         * Request codes that tell onActivityResult whether a scan was for an ABI part or an
         * address.
         */
        private const val RC_ABI = 72
        private const val RC_ADDR = 71
    }
}
