/*
 * Builds a screen that judges whether this install is signed with the expected release
 * certificate, and lets the user check that against a scanned authenticity code. onCreate reads
 * the requested permissions, the SHA-256 of the first signing certificate and the signing history
 * into ownCert and ownHistory. It then fills the verdict, a summary list, a copyable fingerprint,
 * a scan row and a collapsed technical section. A scan launches QrScanActivity; onActivityResult
 * parses the returned text with AuthCode and may hash the installed APK on a background thread.
 * AuthCode.compare judges ownCert, that hash and ownHistory, and showResult renders its verdict in
 * a sheet.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.SigningInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.AuthCode
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.Tok.DIM
import network.minutes.hardline.ui.kit.Tok.MUTED
import network.minutes.hardline.ui.kit.Tok.TEXT
import network.minutes.hardline.ui.kit.Tok.Type
import network.minutes.hardline.ui.kit.Tok.regular
import network.minutes.hardline.ui.kit.TopBar
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Verify Authenticity screen: one verdict on this install's signing key,
 * a summary of what the app requests, the signing fingerprint with copy,
 * a scan of an authenticity code, and a collapsible technical section.
 */
class VerifyActivity : Activity() {

    private companion object {
        /**
         * Request code for the scanner launch; onActivityResult acts only when the returned
         * request equals it.
         */
        const val REQ_SCAN = 41
    }

    /** SHA-256 of this install's signing certificate, read once in
     *  onCreate; null when the signing info cannot be read. */
    private var ownCert: String? = null

    /** SHA-256 of every certificate in this install's signing history;
     *  empty when the history is unproven or unreadable. */
    private var ownHistory: List<String> = emptyList()

    /** Make a text copyable: trailing copy icon, tap copies [value]
     *  under [label] and shows a snack. */
    private fun copyable(view: TextView, label: String, value: String) {
        // mutate() gives this icon its own state, so tinting it does not recolour other users of
        // the same drawable. Explicit bounds are needed because setCompoundDrawablesRelative draws
        // with the bounds already set.
        val icon = getDrawable(R.drawable.ic_copy)!!.mutate().apply {
            setTint(MUTED); val s = dp(18); setBounds(0, 0, s, s)
        }
        view.setCompoundDrawablesRelative(null, null, icon, null)
        view.compoundDrawablePadding = dp(10)
        // The spoken description carries the value too, so a screen reader announces what will be
        // copied.
        view.contentDescription = "$label, $value. Tap to copy"
        view.setOnClickListener {
            Fx.tick(it)
            Clip.copy(this, label, value); Snack.show(this, "$label copied")
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte is formatted unsigned: -1
     * gives "ff" and 10 gives "0a". A 32-byte SHA-256 digest therefore yields 64 characters.
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /** SHA-256 of the installed base APK, or null on any error.
     *  Reads the whole file, so call it off the main thread. */
    private fun ownApkHash(): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            // sourceDir is the path of the installed base APK, so the hash covers that file only.
            FileInputStream(File(applicationInfo.sourceDir)).use { ins ->
                val buf = ByteArray(65536)
                var n: Int
                // read returns -1 at end of file, which ends the loop; each pass feeds only the n
                // bytes actually read into the digest.
                while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
            hex(md.digest())
        } catch (_: Exception) { null }
    }

    /** This package's signing info, or null when it cannot be read. */
    private fun signingInfo(): SigningInfo? =
        try {
            // The int-flags overload of getPackageInfo is deprecated on newer API levels, so the
            // warning is silenced here.
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(
                packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo
        } catch (e: Exception) { null }

    /** SHA-256 of the first APK content signer's certificate, or null. */
    private fun readOwnCert(): String? {
        return try {
            // A null SigningInfo or an empty signer array both end in a null result rather than an
            // exception.
            val signers = signingInfo()?.apkContentsSigners
            val cert = if (signers != null && signers.isNotEmpty()) signers[0] else null
            cert?.let {
                // The digest is taken over the certificate's encoded bytes, the same input
                // readOwnHistory uses, so the two kinds of entry can be compared.
                val d = MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                hex(d)
            }
        } catch (e: Exception) { null }
    }

    /** SHA-256 of every certificate in this install's signing history.
     *  A package with multiple signers has no history to rely on, so it
     *  gets an empty list. */
    private fun readOwnHistory(): List<String> {
        return try {
            val info = signingInfo()
            // An unreadable SigningInfo also yields an empty list, so callers cannot tell "no
            // history" from "unreadable".
            if (info == null || info.hasMultipleSigners()) return emptyList()
            // A null history array falls back to an empty list through the elvis operator.
            info.getSigningCertificateHistory()?.map { sig ->
                hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()))
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /** The verdict for a scanned code as a result sheet; a mismatch
     *  shows both fingerprints. */
    private fun showResult(r: AuthCode.Result) {
        // The sheet is built top-down: verdict banner, then explanatory notes, then a Done button.
        // Its content depends on r.genuine.
        val sheet = Sheet(this, getString(R.string.b14_auth_result_title))
        // Banner with the verdict headline at the top of the sheet.
        val card = Banner.Card(this, compact = true).apply {
            set(if (r.genuine) Banner.Kind.SUCCESS else Banner.Kind.ERROR, r.headline, null, null)
        }; sheet.padded(card, 4)
        if (r.genuine) {
            // The extra note appears only when the match came through a previous key in the
            // signing history. The version line's top gap then shrinks from 16 to 8, so the
            // spacing under the banner stays the same.
            if (r.viaHistory) sheet.note(
                "This code names TELRPC's previous key. Android confirms " +
                    "that key handed this app to TELRPC's current key.",
                Type.BODY, MUTED, top = 16
            )
            sheet.note(r.versionLine, Type.BODY, MUTED, top = if (r.viaHistory) 8 else 16)
            // fileLine is optional and appears only when the result carries one, such as when the
            // APK hash took part in the comparison.
            r.fileLine?.let { sheet.note(it, Type.BODY, MUTED, top = 8) }
        } else {
            sheet.note(getString(R.string.b14_auth_fail_body), Type.BODY, MUTED, top = 16)
            sheet.note(getString(R.string.b14_auth_fp_this), Type.SECTION, MUTED, top = 18)
            // onActivityResult passes an empty string when ownCert was null, and that empty value
            // is shown here as "unavailable".
            sheet.note(
                if (r.ownCert.isEmpty()) "unavailable" else AuthCode.pretty(r.ownCert),
                Type.MONO_S, TEXT, top = 6
            )
            sheet.note(getString(R.string.b14_auth_fp_site), Type.SECTION, MUTED, top = 14)
            sheet.note(AuthCode.pretty(r.codeCert), Type.MONO_S, TEXT, top = 6)
        }
        sheet.foot(Kit.primary(this, getString(R.string.b14_done)) { sheet.dismiss() }, top = 20)
        // The confirmation tone plays only for a genuine verdict.
        if (r.genuine) Fx.confirmTone()
        sheet.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        TopBar.install(this, getString(R.string.verify_title))
        ContextHelp.attach(this, R.string.ch_verify_t, R.string.ch_verify_b, "verify")
        Edge.fit(this)

        // Permissions come from a separate lookup with GET_PERMISSIONS, apart from the signing
        // lookups in signingInfo.
        val pi = packageManager.getPackageInfo(
            packageName, android.content.pm.PackageManager.GET_PERMISSIONS
        )
        // requestedPermissions is null when the package requests none, which becomes an empty list
        // here.
        val perms = (pi.requestedPermissions ?: emptyArray()).toList()
        // Both fields are filled before any view is built, and they stay fixed for the activity's
        // life; later scans reuse them.
        ownCert = readOwnCert()
        ownHistory = readOwnHistory()
        // certOk is AuthCode's judgement of ownCert. It drives the headline, its sub-line and the
        // signed-by row.
        val certOk = AuthCode.isTelrpcCert(ownCert)
        val hasInternet = perms.contains("android.permission.INTERNET")

        // ── Verdict ──
        findViewById<TextView>(R.id.lead).text =
            if (certOk) getString(R.string.v26_genuine) else getString(R.string.v26_not_genuine)
        findViewById<TextView>(R.id.leadsub).text =
            if (certOk) getString(R.string.v26_genuine_sub) else getString(R.string.v26_not_genuine_sub)
        // The verdict container speaks headline and sub-line as one sentence, read back from the
        // two views just set.
        findViewById<View>(R.id.verdict).contentDescription =
            "${findViewById<TextView>(R.id.lead).text}. ${findViewById<TextView>(R.id.leadsub).text}"

        // ── Summary ──
        val facts = findViewById<LinearLayout>(R.id.facts)
        // The null check comes first, so an unreadable certificate reads as "unknown" rather than
        // "signed by another key".
        val signedBy = when {
            ownCert == null -> getString(R.string.v26_signed_unknown)
            certOk -> getString(R.string.v26_signed_telrpc)
            else -> getString(R.string.v26_signed_other)
        }
        val version = "${UpdateUi.ownLabel()} (60)"
        facts.addView(Kit.groupList(this, listOf(
            Kit.kvRow(this, getString(R.string.v26_signed_by), signedBy),
            Kit.kvRow(this, getString(R.string.v26_version), version),
            fact(getString(R.string.v26_permissions), permWords(perms), perms.size.toString()),
            fact(
                getString(R.string.v26_internet),
                getString(if (hasInternet) R.string.v26_internet_yes_sub else R.string.v26_internet_none_sub),
                getString(if (hasInternet) R.string.v26_internet_yes else R.string.v26_internet_none)
            ),
        ), 16), Kit.matchWrap(top = 24, ctx = this))

        // ── Signing fingerprint, tap to copy ──
        val fp = ownCert?.let { AuthCode.pretty(it).replace("\n", ":") } ?: "unavailable"
        // The copied fingerprint joins AuthCode.pretty's lines with colons into one string, while
        // the row below displays the same value with spaces in place of colons.
        facts.addView(label(getString(R.string.v26_cert_label)))
        val fpRow = Kit.row(this).apply {
            gravity = android.view.Gravity.TOP; setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(Kit.text(this@VerifyActivity,
                ownCert?.let { AuthCode.pretty(it).replace(':', ' ') } ?: "unavailable",
                Type.MONO_S, TEXT).apply {
                // Extra line spacing and letter spacing apply only to the displayed fingerprint;
                // the copied text is the fp string.
                setLineSpacing(Tok.dpf(this@VerifyActivity, 9f), 1f); letterSpacing = 0.02f
            },
                Kit.weight())
            addView(Kit.icon(this@VerifyActivity, R.drawable.ic_copy, MUTED, 18),
                LinearLayout.LayoutParams(dp(18), dp(18)).apply {
                    leftMargin = dp(10); topMargin = dp(2)
                })
            // The whole row, not the text alone, is the tap target and carries the spoken label
            // with the colon form of the fingerprint.
            contentDescription = "${getString(R.string.v26_cert_label)}, $fp. Tap to copy"
            setBackgroundResource(R.drawable.row_bg)
            isClickable = true; isFocusable = true
            setOnClickListener {
                Fx.tick(it)
                Clip.copy(this@VerifyActivity, "Fingerprint", fp)
                Snack.show(this@VerifyActivity, "Fingerprint copied")
            }
        }
        facts.addView(Kit.group(this).apply { addView(fpRow, Kit.matchWrap()) },
            Kit.matchWrap())
        facts.addView(Kit.text(this, getString(R.string.b14_verify_fp_note),
            Type.BODY_S, MUTED).apply { setPadding(dp(16), 0, dp(16), 0) },
            Kit.matchWrap(top = 8, ctx = this))

        // ── Scan an authenticity code ──
        facts.addView(Kit.group(this).apply {
            // The scan row's click lambda calls startScan, the same entry point the "scan again"
            // action uses.
            addView(navRow(R.drawable.ic_scan,
                getString(R.string.b14_verify_scan),
                getString(R.string.v26_scan_sub)) { startScan() }, Kit.matchWrap())
        }, Kit.matchWrap(top = 20, ctx = this))

        // ── Technical details, collapsed at first ──
        val group = Kit.group(this)
        val body = Kit.col(this).apply {
            // The technical body starts GONE; the header's click listener is the only place that
            // changes its visibility.
            visibility = View.GONE; setPadding(dp(16), 0, dp(16), dp(16))
        }
        val chevron = Kit.icon(this, R.drawable.ic_chevron, DIM, 16)
        val header = Kit.row(this).apply {
            minimumHeight = dp(56); setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(Kit.text(this@VerifyActivity, getString(R.string.b14_verify_tech),
                Type.BODY_L).apply { typeface = regular }, Kit.weight())
            addView(chevron, LinearLayout.LayoutParams(dp(16), dp(16)))
            setBackgroundResource(R.drawable.row_bg)
            isClickable = true; isFocusable = true
            setOnClickListener {
                Fx.tick(it)
                // Visibility flips first, because paintToggle reads the new state to pick the
                // chevron and the spoken wording.
                body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                paintToggle(body, chevron, this)
            }
        }
        // This first call sets the collapsed chevron and description before any tap has happened.
        paintToggle(body, chevron, header)
        group.addView(header, Kit.matchWrap())
        group.addView(body, Kit.matchWrap())
        facts.addView(group, Kit.matchWrap(top = 12, ctx = this))

        // ── What this check reads ──
        body.addView(Kit.text(this, getString(R.string.l_verify_x_t),
            Type.BODY_S, MUTED), Kit.matchWrap(top = 2, ctx = this))
        // With no requested permissions the list shows "none"; otherwise it shows one
        // "uses-permission:" line per permission, in request order.
        body.addView(Kit.text(this, if (perms.isEmpty()) "none"
            else perms.joinToString("\n") { "uses-permission: $it" },
            Type.MONO_S, TEXT), Kit.matchWrap(top = 12, ctx = this))

        body.addView(Kit.text(this, getString(R.string.v29_key_t),
            Type.SECTION, MUTED), Kit.matchWrap(top = 18, ctx = this))
        body.addView(Kit.text(this, getString(R.string.v29_key_b),
            Type.BODY_S, MUTED), Kit.matchWrap(top = 8, ctx = this))
        // Is the previous release key anywhere in this install's signing history?
        val oldKeySeen = ownHistory.any {
            // Each history entry is normalised through AuthCode.norm before comparison with the
            // hardcoded fingerprint. If any entry matches, the wording below switches to the
            // "seen" variant. An empty history always gives the plain variant.
            AuthCode.norm(it) == "97c8627bd627ced2cc2e2e40b8dd2187e70f91d51f8bcca1954bd1d904fde269"
        }
        body.addView(Kit.text(this, if (oldKeySeen) getString(R.string.v29_prev_seen)
            else getString(R.string.v29_prev),
            Type.BODY_S, MUTED), Kit.matchWrap(top = 12, ctx = this))
        // The same hardcoded fingerprint is shown beneath, formatted by AuthCode.pretty with
        // colons turned into spaces.
        body.addView(Kit.text(this,
            AuthCode.pretty("97c8627bd627ced2cc2e2e40b8dd2187e70f91d51f8bcca1954bd1d904fde269").replace(':', ' '),
            Type.MONO_S, TEXT).apply { setLineSpacing(Tok.dpf(this@VerifyActivity, 6f), 1f) },
            Kit.matchWrap(top = 6, ctx = this))

        // ── On the command line ──
        body.addView(Kit.text(this, getString(R.string.l_verify_x_t5),
            Type.SECTION, MUTED), Kit.matchWrap(top = 18, ctx = this))
        val cmd = Kit.text(this, getString(R.string.l_verify_cmd_t), Type.MONO_S, MUTED)
        body.addView(cmd, Kit.matchWrap(top = 8, ctx = this))
        // The command text is copied as given here, independent of the string resource shown on
        // screen.
        copyable(cmd, "Command", "aapt dump permissions telrpc-wallet.apk")

        Fx.stagger(findViewById(R.id.vroot))
    }

    /** Chevron and spoken state of the technical section's header. */
    private fun paintToggle(body: LinearLayout, chevron: ImageView, header: LinearLayout) {
        // Openness is read from the body's visibility, so this method holds no state of its own.
        val open = body.visibility == View.VISIBLE
        chevron.setImageResource(if (open) R.drawable.ic_chevron_down else R.drawable.ic_chevron)
        header.contentDescription = getString(R.string.b14_verify_tech) + ", " +
            getString(if (open) R.string.b14_expanded else R.string.b14_collapsed)
    }

    /** Plain words for the requested permissions, known ones first;
     *  an unknown one falls back to its last name segment. */
    private fun permWords(perms: List<String>): String {
        // Known permissions in this order; unknown ones sort after them.
        val order = listOf(
            "android.permission.CALL_PHONE",
            "android.permission.ANSWER_PHONE_CALLS",
            "android.permission.CAMERA",
            "android.permission.USE_BIOMETRIC"
        )
        // Each permission sorts by its index in order, and unknown ones get order.size, so they
        // come after all known ones. sortedBy is stable, so unknown ones keep their request order.
        // For example [INTERNET, CAMERA, CALL_PHONE] gets keys 4, 2, 0. It becomes the calls word,
        // the camera word, then "INTERNET" from substringAfterLast.
        val words = perms.sortedBy { p -> val i = order.indexOf(p); if (i < 0) order.size else i }.map { p ->
            when (p) {
                "android.permission.CALL_PHONE" -> getString(R.string.b14_perm_word_calls)
                "android.permission.ANSWER_PHONE_CALLS" -> getString(R.string.b23_perm_word_endcall)
                "android.permission.CAMERA" -> getString(R.string.b14_perm_word_camera)
                "android.permission.USE_BIOMETRIC" -> getString(R.string.b14_perm_word_bio)
                else -> p.substringAfterLast('.', p)
            }
        }
        // An empty permission list reads "none" instead of an empty string.
        if (words.isEmpty()) return "none"
        var s = words.joinToString(", ")
        // Only the first character of the joined text is upper-cased, so a resource word that
        // starts the list is capitalised and the rest stay as they are.
        if (s.isNotEmpty()) s = s[0].toString().uppercase() + s.substring(1)
        return s
    }

    private fun startScan() {
        // The extras select the scanner's authenticity mode and its title. The result returns
        // through onActivityResult under REQ_SCAN.
        startActivityForResult(
            Intent(this, QrScanActivity::class.java)
                .putExtra("scan_mode", "auth")
                .putExtra("title", getString(R.string.b14_verify_scan)),
            REQ_SCAN
        )
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == REQ_SCAN && result == RESULT_OK) {
            // A missing data intent or "qr" extra passes null to AuthCode.parse. An unreadable
            // code gives a null code and an optional error message.
            val parsed = AuthCode.parse(data?.getStringExtra("qr"))
            val code = parsed.code
            if (code == null) {
                // Confirming the sheet restarts the scan; parse's own error text is preferred over
                // the generic message.
                Sheet.confirm(
                    this,
                    getString(R.string.b14_auth_unreadable_title),
                    parsed.error ?: "This is not a TELRPC authenticity code.",
                    yes = getString(R.string.b14_auth_scan_again)
                ) { startScan() }
                return
            }
            // A null ownCert is passed as an empty string, which showResult displays as
            // "unavailable" on a mismatch.
            val oldCert = ownCert ?: ""
            // A code for this very version also compares the installed file's hash,
            // which is read on a background thread.
            if (AuthCode.baseVersion("0.9.39-telrpc") == code.version) {
                val bg = Thread {
                    val own = ownApkHash()
                    runOnUiThread {
                        // The result sheet is skipped if the activity is finishing by the time the
                        // background hash completes.
                        if (!isFinishing) {
                            showResult(AuthCode.compare(
                                oldCert, own, "0.9.39-telrpc", code, ownHistory))
                        }
                    }
                }
                bg.start()
            } else showResult(AuthCode.compare(oldCert, null, "0.9.39-telrpc", code, ownHistory))
        }
    }

    private fun label(s: String) = Kit.section(this, s).apply {
        setPadding(dp(16), dp(22), dp(16), dp(8))
    }

    /** A summary row: label with an optional sub-line on the left, the
     *  value on the right. Spoken as label, value, sub-line. */
    private fun fact(label: String, headline: String?, value: String): LinearLayout {
        val row = Kit.row(this)
        row.minimumHeight = dp(52)
        row.setPadding(dp(16), dp(12), dp(16), dp(12))
        row.gravity = android.view.Gravity.CENTER_VERTICAL
        val col = Kit.col(this)
        col.addView(Kit.text(this, label, Type.BODY, MUTED).apply { textSize = 14f })
        if (!headline.isNullOrEmpty()) {
            col.addView(Kit.text(this, headline, Type.BODY_S, MUTED),
                Kit.matchWrap(top = 2, ctx = this))
        }
        row.addView(col, Kit.weight())
        row.addView(Kit.text(this, value, Type.BODY, TEXT, true).apply {
            gravity = android.view.Gravity.END
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { leftMargin = dp(16) })
        // A null sub-line is dropped, so a row without one is spoken as "label, value".
        row.contentDescription = arrayOf(label, value, headline).filterNotNull().joinToString(", ")
        return row
    }

    private fun navRow(icon: Int, title: String, sub: String, onClick: () -> Unit): LinearLayout {
        val r = Kit.row(this).apply {
            minimumHeight = dp(64)
            setPadding(dp(16), dp(10), dp(12), dp(10))
            val ic = Kit.icon(this@VerifyActivity, icon, MUTED, 24)
            addView(ic, LinearLayout.LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(16) })
            val mid = Kit.col(this@VerifyActivity).apply {
                addView(Kit.text(this@VerifyActivity, title, Type.BODY_L).apply { typeface = regular })
                addView(Kit.text(this@VerifyActivity, sub, Type.BODY_S, MUTED),
                    Kit.matchWrap(top = 2, ctx = this@VerifyActivity))
            }
            addView(mid, Kit.weight())
            addView(Kit.icon(this@VerifyActivity, R.drawable.ic_chevron, DIM, 16),
                LinearLayout.LayoutParams(dp(16), dp(16)).apply { leftMargin = dp(8) })
            // Title and sub-line are spoken together as two sentences for the whole row.
            contentDescription = "$title. $sub"
            setBackgroundResource(R.drawable.row_bg)
            isClickable = true; isFocusable = true
            // Each tap plays the tick feedback before running the caller's action.
            setOnClickListener { Fx.tick(it); onClick() }
        }
        return r
    }

    /**
     * Converts density-independent pixels to pixels through Tok.dp for this activity's display.
     */
    private fun dp(v: Int): Int = Tok.dp(this, v)
}
