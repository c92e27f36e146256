/*
 * Runs the send-to-many screen. It reads a payment list from a CSV file, lets each row be fixed or
 * dropped, shows totals and blockers from BatchReview, then signs the list and hands it to
 * BatchRunner to place the calls. Each redraw reloads the list from BatchStore, and every change
 * is saved there first and then redrawn, so the screen always shows the stored state. Starting or
 * resuming runs through the same checks in order: call checks, then the screening role, then
 * calling permission, then go().
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.batch.Batch
import network.minutes.hardline.batch.BatchCsv
import network.minutes.hardline.batch.BatchEstimate
import network.minutes.hardline.batch.BatchNetworks
import network.minutes.hardline.batch.BatchReview
import network.minutes.hardline.batch.BatchRunner
import network.minutes.hardline.batch.BatchSigner
import network.minutes.hardline.batch.BatchStore
import network.minutes.hardline.batch.BatchValidate
import network.minutes.hardline.batch.Job
import network.minutes.hardline.batch.Row
import network.minutes.hardline.batch.UtxoOwn
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.SelfSend
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * Send to many: a list of payments read from a CSV file (network,address,amount,note), checked
 * row by row, reviewed with its totals and fees, then signed here and placed by [BatchRunner] as
 * calls one after another. The list lives in [BatchStore], so it outlasts the app being closed.
 */
class BatchSendActivity : Activity() {

    /**
     * The last list render() loaded, or an empty Batch when nothing is stored; each render
     * replaces it.
     */
    private var batch = Batch()
    /**
     * A fresh FormKit is made on every render, so views drawn by an earlier render are never
     * reused.
     */
    private lateinit var fk: FormKit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        // Hardware sessions get a note on Home instead; they never sign a list here.
        if (Session.isHardware()) { finish(); return }
        // FLAG_SECURE keeps the addresses and amounts out of screenshots and the recents preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        DialPlan.warmSimCountry(this)
    }

    override fun onResume() {
        super.onResume()
        // The runner's change callback is set here and cleared in onPause, so runner updates
        // redraw the screen only while it is in front.
        BatchRunner.onChange = { render() }
        // A list that was running when the app closed picks up where it stopped.
        if (BatchStore.load(this)?.phase == Batch.PHASE_RUNNING) BatchRunner.ensure(this)
        render()
    }

    override fun onPause() { super.onPause(); BatchRunner.onChange = null }

    /** Draws the screen for the stored list's phase. */
    private fun render() {
        // The list is reloaded rather than kept in memory, so edits, imports and the runner's own
        // saves all show up on the next render.
        batch = BatchStore.load(this) ?: Batch()
        fk = FormKit(this)
        setContentView(fk.root)
        fk.title("Send to many")
        // Any phase other than edit, such as running, paused or finished, shows the run view; an
        // edit-phase list with no rows shows the import prompt.
        when {
            batch.phase != Batch.PHASE_EDIT -> renderRun()
            batch.rows.isEmpty() -> renderStart()
            else -> renderEdit()
        }
    }

    private fun renderStart() {
        fk.note("Pay a list of people in one go. Each payment is signed on this phone and placed " +
            "as its own call, one after another.")
        fk.button("Import a CSV file") { pickFile() }
        fk.link("What the file looks like") { showFormat() }
    }

    private fun renderEdit() {
        // index maps normalised network codes to known networks; issues maps row ids to a message
        // for each row that fails validation.
        val index = BatchValidate.index(this)
        val issues = BatchValidate.issues(this, batch.rows)
        fk.label("Payments")
        if (issues.isNotEmpty()) fk.note("${issues.size} of ${batch.rows.size} need attention. " +
            "Tap one to fix it or drop it.", 0)
        // Counts the rows that pay this wallet's own address, for the total note below the summary
        // card.
        var self = 0
        val g = fk.group()
        for (row in batch.rows) {
            val item = fk.groupItem(g)
            // A null net means the code is unknown: the row then shows its raw code, e.g. "0.5
            // XYZ", and no network suffix.
            val net = index[BatchNetworks.normalise(row.code)]
            fk.line(item, "${row.amount.trim()} ${net?.item?.symbol ?: row.code.trim()}" +
                (net?.let { "  ·  " + it.item.network } ?: ""), bold = true)
            // The shortened address falls back to "No address" when Kit.short returns an empty
            // string.
            fk.line(item, Kit.short(row.address.trim(), 10, 8).ifEmpty { "No address" }, 13f,
                FormKit.Tone.MUTED, mono = true, top = 2)
            if (row.note.isNotBlank()) fk.line(item, row.note, 13f, FormKit.Tone.MUTED, top = 2)
            // A validation issue takes the place of the self-send warning, and the self-send check
            // runs only when the network is known.
            val issue = issues[row.id]
            if (issue != null) fk.line(item, issue, 13f, FormKit.Tone.BAD, top = 4)
            else if (net != null && SelfSend.isSelf(this, row.address, net.item.symbol, net.item.network)) {
                self++
                fk.line(item, getString(R.string.batch_self_note), 13f, FormKit.Tone.WARN, top = 4)
            }
            item.setOnClickListener { Fx.tick(it); editRow(row) }
        }

        // The review groups totals by network, and each group may offer one sync action that feeds
        // fees and balances back into the next review.
        val review = BatchReview.build(this, batch)
        for (group in review.groups) {
            fk.label(group.title)
            val card = fk.card()
            for (l in group.lines) fk.kv(card, l.key, l.value, l.tone)
            when (val a = group.action) {
                is BatchReview.Action.SyncEvm -> fk.link("Sync ${a.network}", card) {
                    startActivity(Intent(this, SyncActivity::class.java).putExtra("chainId", a.chainId)
                        .putExtra("network", a.network).putExtra("symbol", a.symbol))
                }
                is BatchReview.Action.SyncUtxo -> fk.link("Scan a sync code", card) {
                    // The scan comes back through onActivityResult under REQ_SYNC and is stored by
                    // syncScanned.
                    startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), REQ_SYNC)
                }
                null -> {}
            }
        }
        fk.label("All together")
        val card = fk.card()
        fk.kv(card, "Payments", review.payments.toString())
        fk.kv(card, "Calls", review.calls.toString())
        fk.kv(card, "Call time", BatchEstimate.duration(review.secs))
        if (self > 0) fk.note(getString(R.string.batch_self_total, self))

        // All row issues collapse into one blocker line, followed by the review's own blockers;
        // the sign button appears only when the combined list is empty.
        val blockers = (if (issues.isEmpty()) emptyList() else
            listOf("Fix or drop the payments that need attention.")) + review.blockers
        for (b in blockers) fk.line(fk.col, b, tone = FormKit.Tone.BAD, top = 10)
        if (blockers.isEmpty()) {
            fk.button(if (review.calls == 1) "Sign and place 1 call" else "Sign and place ${review.calls} calls") {
                confirmStart(review)
            }
        }
        fk.link("Import another file") { pickFile() }
        // After clearing, render reloads the store and draws whatever it now holds.
        fk.link("Clear the list", tone = FormKit.Tone.BAD) { BatchStore.clear(this); render() }
    }

    private fun renderRun() {
        // Counts the jobs in a final state, so progress reads e.g. 3 of 5 jobs, not rows.
        val done = batch.jobs.count { it.isFinal }
        fk.note(when (batch.phase) {
            Batch.PHASE_RUNNING -> "Placing the calls one after another. Keep the phone on and in " +
                "signal; you can leave this screen."
            Batch.PHASE_PAUSED -> pauseText(batch.pauseReason)
            else -> {
                // A row counts as sent when its job is confirmed or sent; a row with no job has a
                // null status and is not counted.
                val sent = batch.rows.count { batch.jobOf(it)?.status.let { s -> s == Job.ST_CONFIRMED || s == Job.ST_SENT } }
                "Done. $sent of ${batch.rows.size} payments went out."
            }
        })
        fk.progress(done, batch.jobs.size)

        fk.label("Payments")
        val index = BatchValidate.index(this)
        val g = fk.group()
        // Each job is one item, and a job may carry several rows, one line each; row ids with no
        // matching row are skipped.
        for (job in batch.jobs) {
            val item = fk.groupItem(g)
            for (id in job.rowIds) {
                val row = batch.row(id) ?: continue
                val sym = index[BatchNetworks.normalise(row.code)]?.item?.symbol ?: ""
                fk.line(item, "${row.amount.trim()} $sym to ${Kit.short(row.address.trim(), 8, 6)}", bold = true)
            }
            val (word, tone) = statusOf(job)
            fk.line(item, "${job.networkName}  ·  $word", 13f, tone, top = 2)
            if (job.feeText.isNotEmpty()) fk.line(item, "Network fee ${job.feeText}", 13f, FormKit.Tone.MUTED)
            if (job.detail.isNotEmpty()) fk.line(item, job.detail, 13f, FormKit.Tone.MUTED, top = 2)
            // The job the list paused on offers its ways on.
            if (batch.phase == Batch.PHASE_PAUSED && job.id == batch.pauseJob) {
                if (job.status == Job.ST_FAILED || job.status == Job.ST_UNKNOWN)
                    fk.link("Call again", item) { BatchRunner.callAgain(this, job.id) }
                if (job.status == Job.ST_UNKNOWN)
                    fk.link("It went through: mark it sent", item) { BatchRunner.markSent(this, job.id) }
                fk.link("Skip this payment", item) { BatchRunner.skip(this, job.id) }
            }
        }

        // Running lists can stop or pause, paused ones resume or stop, and any other phase can
        // only be cleared for a new list.
        when (batch.phase) {
            Batch.PHASE_RUNNING -> fk.buttonPair("Stop", "Pause",
                onLeft = { BatchRunner.requestStop(this) }, onRight = { BatchRunner.requestPause(this) })
            Batch.PHASE_PAUSED -> {
                // Resuming goes through the same call, role and permission checks as the first
                // start.
                fk.button("Resume") { gateThenGo() }
                fk.link("Stop the list", tone = FormKit.Tone.BAD) { BatchRunner.stopNow(this) }
            }
            else -> fk.button("Start a new list") { BatchStore.clear(this); render() }
        }
    }

    /**
     * Any pause reason not listed falls through to the "no clear answer" text.
     */
    private fun pauseText(reason: String): String = when (reason) {
        Batch.PAUSE_USER -> "Paused. Nothing more is placed until you resume."
        Batch.PAUSE_LOCKED -> "Paused while the wallet was locked. Resume to sign the rest again."
        Batch.PAUSE_PERMISSION -> "Paused: the phone would not place the call. Allow calling, then resume."
        Batch.PAUSE_FAILED -> "Paused: a payment was not sent. See it below, then call again, skip it or stop the list."
        else -> "Paused: no clear answer came back for a payment. Check your balance before you go on."
    }

    /**
     * A status not listed here, for instance a job not yet reached, reads as Waiting.
     */
    private fun statusOf(job: Job): Pair<String, FormKit.Tone> = when (job.status) {
        Job.ST_CONFIRMED -> "Sent" to FormKit.Tone.OK
        Job.ST_SENT -> "Sent, not confirmed" to FormKit.Tone.WARN
        Job.ST_CALLING -> "Calling" to FormKit.Tone.TEXT
        Job.ST_RESIGN -> "Signing again" to FormKit.Tone.MUTED
        Job.ST_FAILED -> "Not sent" to FormKit.Tone.BAD
        Job.ST_UNKNOWN -> "Check your balance" to FormKit.Tone.WARN
        Job.ST_SKIPPED -> "Skipped" to FormKit.Tone.MUTED
        Job.ST_CANCELLED -> "Not placed" to FormKit.Tone.MUTED
        else -> "Waiting" to FormKit.Tone.MUTED
    }

    // ---- the file ----------------------------------------------------------

    private fun pickFile() {
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/csv", "text/comma-separated-values", "text/plain"))
        // Without a document picker on the phone, a message is shown in place of a crash.
        try { startActivityForResult(pick, REQ_CSV) }
        catch (e: ActivityNotFoundException) { Snack.show(this, "No app on this phone can pick a file.", Snack.Kind.ERROR) }
    }

    private fun showFormat() {
        val sheet = Sheet(this, "The file")
        sheet.note("A CSV file: this first line, then one payment a line. The note is optional.", Tok.Type.BODY)
        sheet.note(BatchCsv.EXAMPLE.joinToString("\n"), Tok.Type.MONO_S, Tok.TEXT, 12)
        for ((title, codes) in BatchNetworks.guide(this)) {
            // Sections with no codes are left out of the guide.
            if (codes.isEmpty()) continue
            sheet.note(title, Tok.Type.SECTION, Tok.MUTED, 16)
            sheet.note(codes.joinToString(", "), Tok.Type.MONO_S, Tok.TEXT)
        }
        sheet.show()
    }

    /** Offers the rows read from a file: in place of the list, or added to it. */
    private fun imported(p: BatchCsv.Parsed) {
        // A file-level error stops here, and nothing is offered or saved.
        p.fileError?.let { return Snack.show(this, it, Snack.Kind.ERROR) }
        val flagged = BatchValidate.issues(this, p.rows).size
        val sheet = Sheet(this, if (p.rows.size == 1) "1 payment read" else "${p.rows.size} payments read")
        sheet.note(if (flagged == 0) "Every row looks right. Review the totals next."
            else "$flagged need attention. You can fix or drop them next.", Tok.Type.BODY)
        // The wording depends on the list drawn by the last render: "Use" when it had no rows,
        // "Replace" when it had some.
        sheet.foot(Kit.primary(this, if (batch.rows.isEmpty()) "Use this list" else "Replace the list") {
            sheet.dismiss(); useRows(p.rows, true)
        }, 20)
        // Adding is offered only when there is already a list to add to.
        if (batch.rows.isNotEmpty()) sheet.foot(Kit.secondary(this, "Add to the list") {
            sheet.dismiss(); useRows(p.rows, false)
        }, 8)
        sheet.show()
    }

    /**
     * Starts from the stored list, not the batch field, so the change is applied to the latest
     * saved state.
     */
    private fun useRows(rows: List<Row>, replace: Boolean) {
        val b = BatchStore.load(this) ?: Batch()
        // The row limit is checked only when adding: with n stored rows and m read, adding is
        // refused when n + m exceeds MAX_ROWS, and nothing is saved.
        if (!replace && b.rows.size + rows.size > Batch.MAX_ROWS) {
            return Snack.show(this, "A list holds at most ${Batch.MAX_ROWS} payments.", Snack.Kind.ERROR)
        }
        if (replace) b.rows.clear()
        b.rows.addAll(rows)
        BatchStore.save(this, b)
        render()
    }

    // ---- one row -----------------------------------------------------------

    /** Fix a row's network, address, amount or note, or drop it from the list. */
    private fun editRow(row: Row) {
        // The editor opens as a full-screen dialog over the activity.
        val dlg = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar)
        // A dialog has its own window, so the activity's FLAG_SECURE does not reach it and is set
        // again here.
        dlg.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val f = FormKit(this) { dlg.dismiss() }
        dlg.setContentView(f.root)
        // A positive line means the row came from a file, so its line number is shown in the
        // title.
        f.title(if (row.line > 0) "Payment on line ${row.line}" else "Payment")

        val nets = BatchNetworks.batchable(this)
        // The chosen code lives only in this local until Save copies it onto the row.
        var code = row.code
        // These fields are late-initialised because draft() and check() refer to them; check()
        // must not run before the status view below exists.
        lateinit var address: EditText
        lateinit var amount: EditText
        lateinit var note: EditText
        lateinit var problem: TextView
        // Every field is trimmed, so a row saved from here carries no surrounding spaces.
        fun draft() = Row(code = code.trim(), address = address.text.toString().trim(),
            amount = amount.text.toString().trim(), note = note.text.toString().trim())
        // Validates the draft against the known networks, then shows the message or hides the
        // status line. It returns the problem so Save can refuse.
        fun check(): String? {
            val p = BatchValidate.check(draft(), BatchValidate.index(this))
            problem.text = p ?: ""
            problem.setTextColor(Tok.DANGER_TEXT)
            problem.visibility = if (p == null) View.GONE else View.VISIBLE
            return p
        }

        f.label("Network")
        val current = BatchNetworks.normalise(code)
        lateinit var picker: TextView
        // The label shows the network whose code matches the normalised row code, else the raw
        // code, else a prompt when the code is blank.
        picker = f.picker(nets.firstOrNull { it.code == current }?.label ?: code.ifBlank { "Choose a network" }) {
            FormKit.choose(this, "Network", nets.map { it.label }) { i ->
                code = nets[i].code; picker.text = nets[i].label; check()
            }
        }
        f.label("Address")
        address = f.field("Recipient's address", mono = true).apply { setText(row.address) }
        f.label("Amount")
        amount = f.field("0.00").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(row.amount)
        }
        f.label("Note")
        note = f.field("Optional, for your records").apply { setText(row.note) }
        problem = f.status()
        // Every keystroke in any of the three text fields re-runs the check, so the message tracks
        // the input live.
        for (e in listOf(address, amount, note)) e.addTextChangedListener(ReceivePicker.watch { check() })
        check()

        f.button("Save") {
            // Save does nothing while a problem is shown.
            if (check() != null) return@button
            val d = draft()
            // The values are copied onto the existing row object, so its id stays the same and the
            // id match below finds it.
            row.code = d.code; row.address = d.address; row.amount = d.amount; row.note = d.note
            // The fields now stand on their own, so a problem the file had is gone.
            row.issue = ""
            // Swaps the edited row into the freshly loaded list by id; this and the drop below
            // both go through saveRows, which also redraws.
            saveRows { b -> b.rows.replaceAll { if (it.id == row.id) row else it } }
            dlg.dismiss()
        }
        f.link("Drop this payment", tone = FormKit.Tone.BAD) {
            saveRows { it.rows.removeAll { r -> r.id == row.id } }
            dlg.dismiss()
        }
        dlg.show()
    }

    /**
     * Loads, changes, saves and redraws in one step; when no list is stored, the change is dropped
     * and nothing is redrawn.
     */
    private fun saveRows(change: (Batch) -> Unit) {
        val b = BatchStore.load(this) ?: return
        change(b)
        BatchStore.save(this, b)
        render()
    }

    // ---- sync codes ----------------------------------------------------------

    /** Keeps a scanned Bitcoin, Litecoin or Dogecoin sync code for the list's coin payments. */
    private fun syncScanned(raw: String) {
        // A locked wallet has no seed, and the scan is then ignored without a message.
        val seed = Session.seed ?: return
        // Finds which coin the code belongs to; anything it does not recognise is rejected with a
        // message.
        val code = UtxoOwn.codeOfState(raw)
            ?: return Snack.show(this, "That is not a Bitcoin, Litecoin or Dogecoin sync code.", Snack.Kind.ERROR)
        // The code is parsed against this wallet's state for that coin; a null state rejects it
        // with the parser's message, or "Sync again." when there is none.
        val (state, error) = UtxoOwn.parse(UtxoOwn.of(code, seed), raw)
        if (state == null) return Snack.show(this, error ?: "Sync again.", Snack.Kind.ERROR)
        // Kept raw but trimmed under its coin code, replacing any earlier code for that coin;
        // saveRows then redraws, so the review uses it.
        saveRows { it.utxoStates[code] = raw.trim() }
        Snack.show(this, "Synced. The fee and balance are checked below.", Snack.Kind.SUCCESS)
    }

    // ---- running -------------------------------------------------------------

    private fun confirmStart(review: BatchReview.Review) {
        val sheet = Sheet(this, if (review.payments == 1) "Send 1 payment?" else "Send ${review.payments} payments?")
        sheet.note("Each payment is signed on this phone now and placed as its own call, one after " +
            "another, ${BatchEstimate.duration(review.secs)} in all. Keep the phone on and in signal " +
            "until the list is done.", Tok.Type.BODY)
        // Signing happens only after the gate chain, inside go().
        sheet.foot(Kit.primary(this, "Sign and start") { sheet.dismiss(); gateThenGo() }, 20)
        sheet.foot(Kit.textButton(this, "Not now", Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    /** The call checks, the screening role (the line's answers come back through it), then calling permission. */
    private fun gateThenGo() {
        // When the role request is shown, this path stops and needCalls runs later, from the role
        // callback or the REQ_ROLE result.
        CallGate.check(this) {
            if (ScreeningRole.ask(this, REQ_ROLE) { needCalls() }) return@check
            needCalls()
        }
    }

    private fun needCalls() {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) go()
        else PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CALL)
    }

    /** Signs a list still being edited and starts it, or resumes a paused one. */
    private fun go() {
        val b = BatchStore.load(this) ?: return
        // Only a list still in edit phase is signed; a paused list already has its jobs and goes
        // straight to resume.
        if (b.phase == Batch.PHASE_EDIT) {
            // signAll returns an error message or null; on error nothing is saved and the list
            // stays in edit phase.
            BatchSigner.signAll(this, b)?.let { return Snack.show(this, it, Snack.Kind.ERROR) }
            // The start time is stamped and saved before the runner is resumed, so the runner
            // reads the signed list from the store.
            b.startedAt = System.currentTimeMillis()
            BatchStore.save(this, b)
        }
        BatchRunner.resume(this)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) {
        if (code != REQ_CALL) return
        // An empty grants array, as when the request is cancelled, counts as a denial.
        if (grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) go()
        else PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The chosen file's Uri is read and parsed, then offered through imported(); a
            // cancelled pick does nothing.
            REQ_CSV -> if (resultCode == RESULT_OK) data?.data?.let { imported(BatchCsv.read(this, it)) }
            REQ_SYNC -> if (resultCode == RESULT_OK) data?.getStringExtra("qr")?.let { syncScanned(it) }
            // The role result continues to the permission step whatever the result code, after
            // noting the outcome.
            REQ_ROLE -> { ScreeningRole.noteResult(this); needCalls() }
        }
    }

    companion object {
        /**
         * Each request code is distinct, so onActivityResult and onRequestPermissionsResult can
         * tell the returns apart.
         */
        private const val REQ_CSV = 1
        private const val REQ_CALL = 2
        private const val REQ_ROLE = 3
        private const val REQ_SYNC = 4
    }
}
